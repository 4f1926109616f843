// Stand-in for the IDE's MCP server: the name of the tool argument that names the project.
package com.intellij.mcpserver.impl.util

const val projectPathParameterName = "projectPath"
