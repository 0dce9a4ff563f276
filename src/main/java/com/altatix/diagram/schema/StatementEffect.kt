package com.altatix.diagram.schema

/**
 * What a single parsed statement *does* to the schema model. It is an internal
 * post-processing artifact that drives refinement (metrics, edges, …).
 */
sealed interface StatementEffect {
    /**
     * Nullable here because Index may carry no table, while Rows always names one. Code holding
     * only a StatementEffect must handle null before using the table, for example when attributing
     * an effect to a table.
     */
    val table: String?
    val line: Int

    /**
     * Rows-level statement: a mutation (INSERT/UPDATE/DELETE) or a projecting SELECT.
     */
    data class Rows(
        override val table: String,
        val kind: String, // statement kind, e.g. "insert" or "select"
        override val line: Int,
        val columns: List<String> = emptyList(), // column names referenced against `table`
        val rows: Int? = null, // number of inserted rows, if known
        val where: String? = null, // WHERE source, if any
        val from: String? = null, // INSERT…SELECT source table, if any
    ) : StatementEffect

    /** CREATE INDEX / DROP INDEX. */
    data class Index(
        override val table: String?,
        val name: String?,
        val columns: List<String>,
        val unique: Boolean,
        val dropped: Boolean, // true => DROP INDEX, else CREATE INDEX
        override val line: Int,
    ) : StatementEffect
}
