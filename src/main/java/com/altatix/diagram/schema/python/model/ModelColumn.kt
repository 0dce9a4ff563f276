package com.altatix.diagram.schema.python.model

/** One column on a model class. */
data class ModelColumn(
    val name: String,
    val type: String,
    val nullable: Boolean,
    val primaryKey: Boolean,
    val default: String? = null,
)
