/*
 * Models schema edits as a closed set of immutable records, one per kind of edit, so a `when` over
 * SchemaChange can be exhaustive. Most variants refer to tables and columns by name; CreateTable
 * and AddColumn carry full table or column values.
 */
package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseColumn
import com.altatix.client.response.DatabaseTable

/**
 * A structural change to a schema. Each change carries the line number it belongs to.
 */
sealed interface SchemaChange {
    val line: Int

    /**
     * Foreign keys travel with the table they are declared on.
     */
    data class CreateTable(val table: DatabaseTable, val keys: List<ForeignKey>, override val line: Int) : SchemaChange
    data class DropTable(val table: String, override val line: Int) : SchemaChange
    data class RenameTable(val table: String, val to: String, override val line: Int) : SchemaChange
    data class AddColumn(val table: String, val column: DatabaseColumn, override val line: Int) : SchemaChange
    data class DropColumn(val table: String, val column: String, override val line: Int) : SchemaChange
    data class RenameColumn(val table: String, val column: String, val to: String, override val line: Int) : SchemaChange
    /**
     * Type and nullable may each be null, so one change can carry either, both or neither.
     */
    data class AlterColumn(val table: String, val column: String, val type: String?, val nullable: Boolean?, override val line: Int) : SchemaChange
    data class AddPrimaryKey(val table: String, val columns: List<String>, override val line: Int) : SchemaChange
    /**
     * No line is stored here; it is read from the key on each access, so it always equals
     * key.line.
     */
    data class AddForeignKey(val key: ForeignKey) : SchemaChange {
        override val line: Int get() = key.line
    }
    data class DropConstraint(val table: String, val name: String, override val line: Int) : SchemaChange
}
