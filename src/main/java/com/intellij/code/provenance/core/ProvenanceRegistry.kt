package com.intellij.code.provenance.core

/**
 * The property is read on every call, so setting it takes effect at once.
 */
object ProvenanceRegistry {
    /** The user's switch: the JVM system property `provenance.enabled`, on unless set to false. */
    fun isProvenanceEnabled(): Boolean = System.getProperty("provenance.enabled", "true").toBoolean()
}
