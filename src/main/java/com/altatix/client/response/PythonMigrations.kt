package com.altatix.client.response

/** The migration histories of one tool. */
data class PythonMigrations(val histories: List<PythonMigrationHistory>)
