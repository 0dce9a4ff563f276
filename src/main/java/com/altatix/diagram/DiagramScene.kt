/*
 * Bundles a diagram's identity, kind, title, evidence and element lists into one value.
 */
package com.altatix.diagram

/**
 * Only id, kind, title and evidence lack defaults.
 */
data class DiagramScene(
    val version: Int = 1,
    val id: String,
    val kind: DiagramKind,
    val title: String,
    val evidence: DiagramEvidence,
    val snapshot: String? = null,
    val nodes: List<DiagramNode> = emptyList(),
    val edges: List<DiagramEdge> = emptyList(),
    val groups: List<DiagramGroup> = emptyList(),
    val notes: List<String> = emptyList(),
    val unresolved: List<String> = emptyList(),
)
