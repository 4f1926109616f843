/*
 * Supplies the provenance system with the tool-call listener obtained for the given project,
 * returning it as the Disposable that the listener contract expects.
 */
package com.intellij.code.provenance.core.mcp.providers

import com.intellij.code.provenance.ProvenanceListenerProvider
import com.intellij.code.provenance.core.mcp.listeners.ProvenanceToolCallListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

class ProvenanceToolCallListenerProvider : ProvenanceListenerProvider {
    override fun createListener(project: Project, scope: CoroutineScope): Disposable {
        // The listener comes from the project lookup, not from this provider.
        return ProvenanceToolCallListener.getInstance(project)
    }
}
