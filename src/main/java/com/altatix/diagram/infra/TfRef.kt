package com.altatix.diagram.infra

/**
 * A reference from a block to another one, found on source line [line].
 * [inner] defaults to [attribute]; [field] and [key] are optional.
 */
internal data class TfRef(
    val kind: String,
    val type: String,
    val name: String,
    val output: String?,
    val attribute: String,
    val line: Int,
    val inner: String = attribute,
    val field: String? = null,
    val key: String? = null,
)
