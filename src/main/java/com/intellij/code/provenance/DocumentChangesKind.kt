/*
 * Tags which kind of code generator made an edit; saved by name.
 */
package com.intellij.code.provenance

enum class DocumentChangesKind {
    CLAUDE_CODE_GENERATION,
    JUNIE_CODE_GENERATION,
    AI_CODE_GENERATION,
}
