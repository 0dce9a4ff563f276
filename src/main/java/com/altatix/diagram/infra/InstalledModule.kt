/*
 * Pairs a module directory with its source and an optional version.
 */
package com.altatix.diagram.infra

data class InstalledModule(val dir: String, val source: String, val version: String?)
