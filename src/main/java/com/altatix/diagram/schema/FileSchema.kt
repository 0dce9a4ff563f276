/*
 * Groups a file's tables, foreign-key edges, schema changes and statement effects into one
 * immutable value.
 */
package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseTable

/**
 * Every list defaults to empty, so FileSchema() builds a schema with nothing in it.
 */
data class FileSchema(
  val tables: List<DatabaseTable> = emptyList(),
  /** Foreign-key edges between [tables]. */
  val foreignKeys: List<ForeignKey> = emptyList(),
  val changes: List<SchemaChange> = emptyList(),
  val effects: List<StatementEffect> = emptyList(),
)
