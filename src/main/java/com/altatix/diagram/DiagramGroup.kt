/*
 * Labelled group whose optional parent is a string id, null by default.
 */
package com.altatix.diagram

data class DiagramGroup(val id: String, val label: String, val kind: String = "group", val parent: String? = null)
