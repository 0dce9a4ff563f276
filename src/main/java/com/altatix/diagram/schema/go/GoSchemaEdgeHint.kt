package com.altatix.diagram.schema.go

/**
 * A relation hint produced during Go schema extraction. A hint names the
 * **target model or table** of a relation from [fromTable].
 */
data class GoSchemaEdgeHint(
    val fromTable: String,
    /** Target model/table as written in the source (e.g. `orm.User`, `user_accounts`). */
    val targetModelOrTable: String,
    val columns: List<String>,
    val file: String,
    val line: Int,
)
