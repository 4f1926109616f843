/*
 * Records when an MCP tool call began, in epoch milliseconds.
 */
package com.intellij.code.provenance.core.mcp.listeners

class McpCallEvent(val startTimestamp: Long = System.currentTimeMillis())
