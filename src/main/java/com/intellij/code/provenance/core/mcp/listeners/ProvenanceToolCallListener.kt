/*
 * Records which file edits were made by MCP tool calls in this project. The project service
 * subscribes to application-wide tool-call notifications. Before a call, it registers a
 * McpCallEvent under the call id, but only when provenance is enabled and any project path
 * argument resolves inside this project. After the call, it takes that entry back, measures the
 * duration and, on the IO dispatcher, saves a tool change for each file whose content hash
 * differs. The map is the only link between the two callbacks, so only calls accepted beforehand
 * are recorded.
 */
package com.intellij.code.provenance.core.mcp.listeners

import com.intellij.code.provenance.core.ProvenanceRegistry
import com.intellij.code.provenance.core.events.listeners.utils.createToolDocumentChange
import com.intellij.code.provenance.core.events.listeners.utils.saveToolChange
import com.intellij.code.provenance.core.events.utils.contentHash
import com.intellij.code.provenance.core.events.utils.getProjectDirectory
import com.intellij.code.provenance.core.events.utils.isTooBigContent
import com.intellij.code.provenance.core.mcp.utils.detectKind
import com.intellij.mcpserver.FileContentChangeEvent
import com.intellij.mcpserver.McpCallInfo
import com.intellij.mcpserver.McpToolDescriptor
import com.intellij.mcpserver.McpToolSideEffectEvent
import com.intellij.mcpserver.ToolCallListener
import com.intellij.mcpserver.impl.util.projectPathParameterName
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.util.application
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

private val logger = logger<ProvenanceToolCallListener>()

@Service(Service.Level.PROJECT)
class ProvenanceToolCallListener(private val project: Project, private val scope: CoroutineScope) : Disposable {
  // Entries live only between the before and after callbacks for one call id; the concurrent map
  // lets those callbacks run on different threads.
  private val callEvents = ConcurrentHashMap<Int, McpCallEvent>()
  private val projectPath = getProjectDirectory(project)

  init {
    // The service is the parent disposable of the connection, so the subscription ends when the
    // service is disposed.
    application.messageBus.connect(this).subscribe(ToolCallListener.TOPIC, object : ToolCallListener {
      override fun beforeMcpToolCall(mcpToolDescriptor: McpToolDescriptor, additionalData: McpCallInfo) {
        if(!ProvenanceRegistry.isProvenanceEnabled()) return
        // A call with no project path argument is still tracked; only a path pointing elsewhere
        // excludes it.
        val projectPathFromMcpCall = findProjectPath(additionalData.rawArguments)
        // Calls aimed at a different project are not tracked
        if(projectPathFromMcpCall != null) {
          // toRealPath resolves symlinks before the prefix check; a path that does not exist is
          // skipped.
          val mcpPath = runCatching { Paths.get(projectPathFromMcpCall).normalize().toRealPath() }.getOrNull() ?: return
          // Path.startsWith compares whole name elements, so a sibling directory such as proj2
          // does not count as inside proj.
          if(!mcpPath.startsWith(projectPath)) return
        }
        callEvents[additionalData.callId] = McpCallEvent()
      }

      override fun afterMcpToolCall(mcpToolDescriptor: McpToolDescriptor, events: List<McpToolSideEffectEvent>, error: Throwable?, callInfo: McpCallInfo) {
        if(!ProvenanceRegistry.isProvenanceEnabled()) return
        // Removing the entry means each call id is handled at most once; calls never registered
        // stop here.
        val callEvent = callEvents.remove(callInfo.callId) ?: return
        val currentTimestamp = System.currentTimeMillis()
        // For example, a start of 1000 ms and a finish of 1250 ms give a duration of 250 ms.
        val duration = currentTimestamp - callEvent.startTimestamp
        // Hashing and saving run on the service scope's IO dispatcher, not on the thread that
        // delivered the callback.
        scope.launch(Dispatchers.IO) {
          for (event in events) {
            if(event is FileContentChangeEvent) {
              // Without the old content there is no hash to compare against, so the event is
              // skipped.
              val oldContent = event.oldContent ?: continue
              if(isTooBigContent(oldContent) || isTooBigContent(event.newContent)) continue
              val oldContentHash = contentHash(oldContent)
              val newContentHash = contentHash(event.newContent)
              // Equal hashes mean the tool left the content unchanged, so nothing is saved.
              if(oldContentHash != newContentHash) {
                // Every change from one call shares the same timestamp and duration.
                val change = createToolDocumentChange(callInfo.detectKind(), event.file, oldContentHash, newContentHash, currentTimestamp, duration)
                saveToolChange(project, change)
              }
            }
          }
        }
      }
    })
  }

  companion object {
    fun getInstance(project: Project):ProvenanceToolCallListener = project.getService(ProvenanceToolCallListener::class.java)
  }

  // Reads only the top-level key of the arguments and does not search nested objects; it returns
  // null for non-objects, a missing key, a non-primitive value or JSON null.
  private fun findProjectPath(obj: Any?): String? {
    if(obj is JsonObject) {
      if(obj.containsKey(projectPathParameterName)) {
        val projectPath = obj[projectPathParameterName] as? JsonPrimitive
        if(projectPath != null) {
          val path = projectPath.contentOrNull
          if(path != null) return path
        }
      }
    }
    return null
  }

  private fun findPathInJsonObjects(obj: Any?): String? {
    if(obj is JsonObject) {
      for ((key, value) in obj) {
        if (key != projectPathParameterName && key.lowercase().contains("path") && value is JsonPrimitive) {
          val path = value.contentOrNull
          if(path != null) return path
        }
      }
      for ((_, value) in obj) {
        val path = findPathInJsonObjects(value)
        if(path != null) return path
      }
    }
    return null
  }

  override fun dispose() {
    // Discards entries for calls that started but whose after callback never arrived.
    callEvents.clear()
  }
}
