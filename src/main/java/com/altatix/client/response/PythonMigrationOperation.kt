package com.altatix.client.response

/** One operation of a Python migration: the method called, its table when known, and what it does. */
data class PythonMigrationOperation(
    val methodName: String,
    val tableName: String?,
    val description: String,
    val line: Int,
)
