/*
 * Immutable edge joining from and to ids; its defaults make it a resolved structural relationship
 * with no source.
 */
package com.altatix.diagram

data class DiagramEdge(
    val id: String,
    val from: String,
    val to: String,
    val label: String = "",
    val kind: String = "relationship",
    val evidence: DiagramEvidence = DiagramEvidence.STRUCTURAL,
    val source: DiagramSource? = null,
    val unresolved: Boolean = false,
)
