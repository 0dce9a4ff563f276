package com.altatix.diagram.infra

/**
 * A reference from a block to another one, found at source offset [offset].
 * [propertyName] defaults to [owner]; [fieldName] and [accessKey] are optional.
 */
internal data class TfRef(
    val kind: String,
    val resourceType: String,
    val name: String,
    val subPath: String?,
    val owner: String,
    val offset: Int,
    val propertyName: String = owner,
    val fieldName: String? = null,
    val accessKey: String? = null,
)
