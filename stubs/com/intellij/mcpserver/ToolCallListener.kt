// Stand-in for the IDE's MCP server: how it announces tool calls and what it reports of them.
package com.intellij.mcpserver

import com.intellij.util.Topic
import java.nio.file.Path
import kotlinx.serialization.json.JsonObject

interface ToolCallListener {
    fun beforeMcpToolCall(mcpToolDescriptor: McpToolDescriptor, additionalData: McpCallInfo)
    fun afterMcpToolCall(mcpToolDescriptor: McpToolDescriptor, events: List<McpToolSideEffectEvent>, error: Throwable?, callInfo: McpCallInfo)

    companion object {
        val TOPIC = Topic(ToolCallListener::class.java)
    }
}

class McpToolDescriptor

class ClientInfo(val name: String)

class McpCallInfo(val callId: Int, val clientInfo: ClientInfo, val rawArguments: JsonObject)

interface McpToolSideEffectEvent

class FileContentChangeEvent(val file: Path, val oldContent: String?, val newContent: String) : McpToolSideEffectEvent
