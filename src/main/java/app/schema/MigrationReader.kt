package app.schema

import com.altatix.diagram.schema.python.migration.MigrationNode

/** Reads the migrations of one tool from parsed Python modules. */
interface MigrationReader {
    fun buildNodes(modules: List<PythonModule>): List<MigrationNode>
}
