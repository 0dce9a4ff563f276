package com.altatix.client.response

/** One column of a [DatabaseTable]. */
data class DatabaseColumn(
    val name: String,
    val type: String,
    val nullable: Boolean,
    val primaryKey: Boolean = false,
    val defaultValue: String? = null,
)
