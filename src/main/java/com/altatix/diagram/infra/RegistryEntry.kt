/*
 * Holds source, version and description as three required, non-null strings.
 */
package com.altatix.diagram.infra

data class RegistryEntry(val source: String, val version: String, val description: String)
