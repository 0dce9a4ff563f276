package com.altatix.diagram.schema.go

import com.altatix.client.response.DatabaseTable

/** What Go schema extraction produced from a file/package: tables plus any edge hints. */
data class GoSchemaFileResult(
    /** The detected framework tag. */
    val framework: String,
    val tables: List<DatabaseTable>,
    val edges: List<GoSchemaEdgeHint>,
)
