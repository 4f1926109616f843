/*
 * Classifies an MCP call's document changes by which AI client made it.
 */
package com.intellij.code.provenance.core.mcp.utils

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.mcpserver.McpCallInfo

internal fun McpCallInfo.detectKind(): DocumentChangesKind {
    val agentName = clientInfo.name.lowercase()
    // Lowercased substring checks run in order, so "Claude-Junie" maps to Claude; unmatched
    // clients get the generic AI kind.
    return when {
        "claude" in agentName -> DocumentChangesKind.CLAUDE_CODE_GENERATION
        "junie" in agentName -> DocumentChangesKind.JUNIE_CODE_GENERATION
        else -> DocumentChangesKind.AI_CODE_GENERATION
    }
}
