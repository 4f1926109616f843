// Stand-in for the IDE platform's logger factory, handing on to java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Logger

/**
 * Returns a java.util.logging Logger, not the platform's own Logger class.
 */
inline fun <reified T : Any> logger(): Logger = Logger.getLogger(T::class.java.name)
