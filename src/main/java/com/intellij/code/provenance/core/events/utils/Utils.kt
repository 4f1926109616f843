/*
 * Shared helpers: SHA-256 hashing of text, a size cap on content, and the real project directory.
 */
package com.intellij.code.provenance.core.events.utils

import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat

/** In characters. */
const val MAX_CONTENT_LENGTH = 1_000_000

/**
 * Hashes the UTF-8 bytes, giving 64 lowercase hex characters.
 */
fun contentHash(text: String): String =
    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))

/**
 * Exactly MAX_CONTENT_LENGTH characters is still allowed.
 */
fun isTooBigContent(text: String): Boolean = text.length > MAX_CONTENT_LENGTH

/** The project's base directory with symlinks resolved. */
fun getProjectDirectory(project: Project): Path = Path.of(project.basePath!!).toRealPath()
