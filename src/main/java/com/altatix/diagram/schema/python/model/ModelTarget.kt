package com.altatix.diagram.schema.python.model

/**
 * The referenced side of a relation.
 */
sealed interface ModelTarget {

    /** A target given by table name. */
    data class Table(val name: String) : ModelTarget

    /** A target given by model class name, with its [app] when known. */
    data class Class(val name: String, val app: String? = null) : ModelTarget

    /** A target kept as written. */
    data class Unknown(val written: String) : ModelTarget

    companion object {

        /**
         * Reduces a dotted reference to its table part: the second-to-last segment
         * when there are at least two, else the whole string.
         */
        fun parseTable(s: String): Table {
            // Splitting always yields at least one element, so parts[0] is always present.
            val parts = s.split('.')
            // For "app.users.id" this gives "users"; a string without dots is kept whole.
            return Table(if (parts.size >= 2) parts[parts.size - 2] else parts[0])
        }
    }
}
