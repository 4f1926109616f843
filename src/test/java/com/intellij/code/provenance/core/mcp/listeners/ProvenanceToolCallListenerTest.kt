/*
 * Drives the tool-call listener through the stub message bus and checks what it saves. Each call
 * publishes before and after events, waits for the project scope's jobs, then rereads the saved
 * file. Lines pile up across calls in a test, so checks use the last line or the running total.
 */
package com.intellij.code.provenance.core.mcp.listeners

import com.intellij.code.provenance.core.events.listeners.utils.toolChangesFile
import com.intellij.code.provenance.core.events.utils.MAX_CONTENT_LENGTH
import com.intellij.code.provenance.core.mcp.providers.ProvenanceToolCallListenerProvider
import com.intellij.mcpserver.*
import com.intellij.mcpserver.impl.util.projectPathParameterName
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.util.application
import java.nio.file.Path
import kotlinx.coroutines.*
import kotlinx.serialization.json.*
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder

class ProvenanceToolCallListenerTest {
  @get:Rule val folder = TemporaryFolder()
  private lateinit var project: Project
  private lateinit var listener: Disposable
  private var lastCallId = 0

  @Before fun openProject() {
    project = Project(folder.newFolder("app").path)
    listener = ProvenanceToolCallListenerProvider().createListener(project, project.scope)
  }

  @After fun closeProject() { project.scope.cancel() }

  private fun change(name: String, old: String?, new: String) = FileContentChangeEvent(Path.of(name), old, new)
  private val edit = change("a.kt", "old", "new")

  /** Announces one tool call and hands back "kind file" for every change saved so far. */
  private fun call(vararg events: FileContentChangeEvent, client: String = "Claude Code", projectPath: String? = null,
                   announced: Boolean = true, between: () -> Unit = {}): List<String> {
    // The project argument is sent only when projectPath is given.
    val arguments = projectPath?.let { mapOf(projectPathParameterName to JsonPrimitive(it)) } ?: emptyMap()
    val info = McpCallInfo(++lastCallId, ClientInfo(client), JsonObject(arguments))
    val publisher = application.messageBus.syncPublisher(ToolCallListener.TOPIC)
    // With announced false, the after-event has no matching before-event.
    if (announced) publisher.beforeMcpToolCall(McpToolDescriptor(), info)
    between()
    publisher.afterMcpToolCall(McpToolDescriptor(), events.toList(), null, info)
    // Joins the listener's jobs in the project scope so the file is complete before reading.
    runBlocking { project.scope.coroutineContext.job.children.toList().joinAll() }
    val saved = toolChangesFile(project).toFile()
    // Each line needs at least four tab fields; equal hashes would mean an unchanged file was
    // recorded.
    return if (!saved.exists()) emptyList() else saved.readLines().map { it.split("\t") }.map { (kind, file, oldHash, newHash) ->
      assertNotEquals(oldHash, newHash)
      "$kind $file"
    }
  }

  @Test fun recordsEachChangedFileWithTheClientsKind() {
    val saved = call(change("a.kt", "old a", "new a"), change("b.kt", "old b", "new b"))
    assertEquals(listOf("CLAUDE_CODE_GENERATION a.kt", "CLAUDE_CODE_GENERATION b.kt"), saved)
    // Expects case-insensitive matching, Claude winning over Junie in one name, and AI for unknown
    // clients.
    for ((client, kind) in listOf("junie" to "JUNIE", "Cursor" to "AI", "Junie via Claude" to "CLAUDE")) {
      assertEquals("${kind}_CODE_GENERATION a.kt", call(edit, client = client).last())
    }
  }

  @Test fun skipsChangesWithNothingToCompareOrTooBig() {
    val big = "x".repeat(MAX_CONTENT_LENGTH + 1)
    // None should be saved: no old content, equal content, or either side over the cap.
    call(change("new.kt", null, "text"), change("same.kt", "text", "text"), change("big.kt", big, "small"), change("grown.kt", "small", big))
    // Empty means the first call saved nothing and an unannounced call is ignored.
    assertEquals(listOf<String>(), call(edit, announced = false))
  }

  @Test fun tracksOnlyCallsForThisProject() {
    // A different folder and a missing path are both rejected; only the project's own base path is
    // tracked.
    assertEquals(0, call(edit, projectPath = folder.newFolder("app-other").path).size)
    assertEquals(0, call(edit, projectPath = "${folder.root}/gone").size)
    assertEquals(1, call(edit, projectPath = project.basePath).size)
  }

  @Test fun tracksNothingWithTheSwitchOff() {
    // Cleared in finally so later tests get the default, which is on.
    System.setProperty("provenance.enabled", "false")
    try { assertEquals(0, call(edit).size) } finally { System.clearProperty("provenance.enabled") }
  }

  @Test fun dropsPendingCallsOnDispose() {
    // Disposing between the two events must drop the announced call.
    assertEquals(0, call(edit, between = { listener.dispose() }).size)
  }
}
