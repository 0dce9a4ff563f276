/*
 * Gathers a module's description, readme text and input and output field lists.
 */
package com.altatix.diagram.infra

data class ModuleManual(
    val source: String,
    val version: String,
    val description: String,
    val readme: String,
    val inputs: List<RegistryField>,
    val outputs: List<RegistryField>,
)
