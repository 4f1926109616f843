// The start: plays the IDE and its MCP server for one tool call, then prints the changes saved for it.
// Arguments: <project folder> <client name> <projectPath argument> <file> <new text> [<file> <new text> ...]
package example

import com.intellij.code.provenance.core.events.listeners.utils.toolChangesFile
import com.intellij.code.provenance.core.mcp.providers.ProvenanceToolCallListenerProvider
import com.intellij.mcpserver.*
import com.intellij.mcpserver.impl.util.projectPathParameterName
import com.intellij.openapi.project.Project
import com.intellij.util.application
import java.io.File
import kotlinx.coroutines.*
import kotlinx.serialization.json.*

fun main(args: Array<String>) {
    // args[0] is the project folder, and the edited files are written inside it.
    val project = Project(args[0])
    val saved = toolChangesFile(project).toFile()
    // Lines already present are counted so that only this run's lines are printed.
    val savedBefore = if (saved.exists()) saved.readLines().size else 0
    ProvenanceToolCallListenerProvider().createListener(project, project.scope)
    val publisher = application.messageBus.syncPublisher(ToolCallListener.TOPIC)
    val call = McpCallInfo(1, ClientInfo(args[1]), JsonObject(mapOf(projectPathParameterName to JsonPrimitive(args[2]))))
    publisher.beforeMcpToolCall(McpToolDescriptor(), call)
    // Arguments after the third are taken as pairs of file name and new text.
    val events = args.drop(3).chunked(2).map { (name, text) ->
        val file = File(args[0], name)
        // The file is read before writing so the event carries its previous text; a missing file
        // gives null.
        val oldContent = if (file.exists()) file.readText() else null
        file.writeText(text)
        FileContentChangeEvent(file.toPath(), oldContent, text)
    }
    publisher.afterMcpToolCall(McpToolDescriptor(), events, null, call)
    // Wait for the saving jobs in the project scope before reading the file.
    runBlocking { project.scope.coroutineContext.job.children.toList().joinAll() }
    val changes = if (saved.exists()) saved.readLines().drop(savedBefore) else emptyList()
    println("${changes.size} change(s) saved in $saved")
    changes.forEach(::println)
}
