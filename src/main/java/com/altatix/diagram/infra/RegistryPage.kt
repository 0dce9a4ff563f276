package com.altatix.diagram.infra

/**
 * One page of registry entries, plus the cursor for the next page (null when there is none).
 */
internal data class RegistryPage(val entries: List<RegistryEntry>, val next: Int?)
