/*
 * Builds a listener for a project from a coroutine scope and hands back a Disposable for it.
 */
package com.intellij.code.provenance

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

interface ProvenanceListenerProvider {
    fun createListener(project: Project, scope: CoroutineScope): Disposable
}
