/*
 * Turns an agent's tool edit into one tab-separated line and appends it to a per-project file
 * under .idea. createToolDocumentChange builds the line, toolChangesFile resolves where it goes,
 * and saveToolChange writes it there.
 */
package com.intellij.code.provenance.core.events.listeners.utils

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.events.utils.getProjectDirectory
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE

/** An edit made by an agent's tool call, as the tab-separated line it is saved as; times in milliseconds. */
fun createToolDocumentChange(kind: DocumentChangesKind, file: Path, oldContentHash: String, newContentHash: String,
                             timestamp: Long, duration: Long): String =
    listOf(kind, file, oldContentHash, newContentHash, timestamp, duration).joinToString("\t")

/**
 * Resolved from the symlink-free project directory, so it throws when the base path is null or
 * does not exist.
 */
fun toolChangesFile(project: Project): Path = getProjectDirectory(project).resolve(".idea/provenance-changes.tsv")

fun saveToolChange(project: Project, change: String) {
    val changesFile = toolChangesFile(project)
    // Creates .idea if missing; CREATE with APPEND then adds one line per call and keeps earlier
    // lines.
    Files.createDirectories(changesFile.parent)
    Files.writeString(changesFile, change + "\n", CREATE, APPEND)
}
