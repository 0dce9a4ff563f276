package com.altatix.client.response

/** A table of a database diagram, declared in [sourceFile] from [line] to [endLine]. */
data class DatabaseTable(
    val id: String,
    val name: String,
    val columns: List<DatabaseColumn>,
    val primaryKeys: List<String>,
    val sourceFile: String,
    val line: Int,
    val endLine: Int,
    /** The model (struct or class) the table is declared by, if any. */
    val model: String?,
)
