package com.altatix.diagram.schema.python.migration

import com.altatix.client.response.PythonMigrationOperation

/**
 * One migration in the graph, with the [operations] it performs.
 */
data class MigrationNode(
    val tool: String,
    val history: String,
    val dir: String,
    val id: String,
    val file: String,
    val line: Int,
    val label: String,
    val parents: List<String>,
    val dependsOn: List<String>,
    val operations: List<PythonMigrationOperation>,
)
