package com.altatix.diagram.schema.python.model

/**
 * A foreign key written on the class that carries the [column]. [target] is the
 * referenced side as a [ModelTarget].
 */
data class ModelReference(
    val column: String,
    val target: ModelTarget,
    val line: Int,
)
