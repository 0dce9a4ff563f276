package com.altatix.client.response

/** A database diagram: the tables and edges read from [files], with the [frameworks] seen. */
data class DatabaseDiagram(
    val name: String,
    val files: List<String>,
    val issues: List<String>,
    val tables: List<DatabaseTable>,
    val edges: List<DatabaseEdge>,
    val frameworks: List<String>,
)
