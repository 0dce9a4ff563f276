package com.altatix.diagram.schema.go

/** One `sql:` entry in a `sqlc.yaml` / `sqlc.json`. */
data class SqlcConfigEntry(
    val engine: String,
    val schemaPaths: List<String>,
    val queryPaths: List<String>,
    val goPackage: String?,
    /** The sqlc `go.out` directory, if the config names one. */
    val goOut: String?,
)
