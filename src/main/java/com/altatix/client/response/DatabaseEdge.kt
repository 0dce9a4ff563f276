package com.altatix.client.response

/** A reference from the [source] table's [sourceColumns] to the [target] table. */
data class DatabaseEdge(
    val id: String,
    val source: String,
    val target: String,
    val sourceColumns: List<String>,
    val file: String,
    val line: Int,
    val confidence: String,
)
