package com.altatix.diagram.schema

/**
 * A foreign-key relationship between two tables.
 *
 * @property from the table declaring the reference.
 * @property columns the referencing columns on [from].
 * @property target the table referenced.
 * @property line the line the reference is declared on.
 * @property name the constraint name, or `null` when there is none.
 */
data class ForeignKey(
  val from: String,
  val columns: List<String>,
  val target: String,
  val line: Int,
  val name: String? = null,
)
