package com.altatix.client.response

import com.altatix.diagram.schema.python.migration.MigrationNode

/** The migrations of one history (one migrations folder). */
data class PythonMigrationHistory(val migrations: List<MigrationNode>)
