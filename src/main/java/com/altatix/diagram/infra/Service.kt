package com.altatix.diagram.infra

/**
 * Only provider, name and category are required; the flags default to false and icon to null.
 */
internal data class Service(
    val provider: String,
    val name: String,
    val category: String,
    /** Whether this is a minor service. */
    val minor: Boolean = false,
    /** Whether this service is a container node. */
    val container: Boolean = false,
    /** Optional icon to use for this service. */
    val icon: String? = null,
)
