/*
 * Describes one named field: its required flag, optional type and default value.
 */
package com.altatix.diagram.infra

data class RegistryField(
    val name: String,
    val description: String,
    val type: String?,
    val required: Boolean,
    val defaultValue: String?,
)
