/*
 * Locates lines in a file; endLine defaults to startLine, meaning one line.
 */
package com.altatix.diagram

data class DiagramSource(
    val file: String,
    val startLine: Int,
    val endLine: Int = startLine,
    val symbolId: String? = null,
    val label: String? = null,
)
