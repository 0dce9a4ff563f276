/*
 * Immutable diagram node whose details are ordered label–value pairs; state and group default to
 * null.
 */
package com.altatix.diagram

data class DiagramNode(
    val id: String,
    val label: String,
    val kind: String,
    val source: DiagramSource? = null,
    val details: List<Pair<String, String>> = emptyList(),
    val state: String? = null,
    val group: String? = null,
    val unresolved: Boolean = false,
)
