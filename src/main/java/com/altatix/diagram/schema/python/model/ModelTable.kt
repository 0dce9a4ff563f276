package com.altatix.diagram.schema.python.model

/**
 * One structural node, tagged with the [framework] that produced it.
 *
 * [line]/[endLine] give the source range of the declaration.
 */
data class ModelTable(
    val framework: String,
    val name: String,
    val model: String?,
    val columns: List<ModelColumn>,
    val references: List<ModelReference>,
    val file: String,
    val line: Int,
    val endLine: Int,
    /** App name when known. */
    val app: String? = null,
    val implicit: Boolean = false,
)
