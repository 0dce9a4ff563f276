/*
 * Turns parsed Python modules into migration nodes, keeping only files whose parent directory is
 * named `versions`. Each file's top-level assignments are collected into a map by name, and the
 * map must hold a string `revision`. From that map and the module's statements, the node is built:
 * parent and dependency revisions, a label, and the operations found in the `upgrade` function by
 * `OperationExtractor`. `buildNodes` drops every module that yields no node.
 */
package app.schema

import com.altatix.diagram.schema.python.migration.MigrationNode

/**
 * Reads Alembic migration files under a `versions/` directory and produces one
 * [MigrationNode] per file. Files without a `revision` string are skipped.
 */
class MigrationNodeBuilder : MigrationReader {

    val tool: String = "alembic"

    override fun buildNodes(modules: List<PythonModule>): List<MigrationNode> =
        modules.mapNotNull { buildNode(it) }

    private fun buildNode(module: PythonModule): MigrationNode? {
        // For example, "app/versions/abc.py" gives parentDir "app/versions" and directoryName
        // "versions". A name with no '/' gives "" and is rejected.
        val parentDir = module.moduleName.substringBeforeLast('/', "")
        val directoryName = parentDir.substringAfterLast('/')
        if (directoryName != VERSIONS_DIRECTORY) return null

        // associateBy keeps the last assignment when a name is assigned more than once.
        val assignments = module.statements
            .mapNotNull { PythonNodeUtils.parseAssignment(module.tree, it) }
            .associateBy { it.name }

        // A missing or non-string revision ends here, so the getValue("revision") call below
        // cannot throw.
        val revisionId = PythonNodeUtils.extractStringValue(module.tree, assignments["revision"]?.value)
            ?: return null

        val upgrade = module.statements.firstOrNull { statement ->
            statement.nodeType == "function_definition" &&
                statement.childByField("name")?.let(module::nodeText) == "upgrade"
        }

        // Only a string as the very first statement counts as a docstring, and its first non-blank
        // trimmed line becomes the label.
        val docstringLead = module.statements.firstOrNull()
            ?.takeIf { it.nodeType == "string" }
            ?.let { PythonNodeUtils.extractStringValue(module.tree, it) }
            ?.lineSequence()?.map { it.trim() }?.firstOrNull { it.isNotEmpty() }

        // The line is the upgrade definition's line, falling back to the revision assignment's
        // line. The label falls back to the file name, e.g. "versions/abc_add.py" gives "abc_add".
        return MigrationNode(
            tool,
            parentDir,
            parentDir,
            revisionId,
            module.moduleName,
            upgrade?.line ?: assignments.getValue("revision").line,
            docstringLead ?: module.moduleName.substringAfterLast('/').removeSuffix(".py"),
            readRevisionList(module, assignments["down_revision"]?.value),
            readRevisionList(module, assignments["depends_on"]?.value),
            upgrade?.let { OperationExtractor.buildOperations(module, it) } ?: emptyList(),
        )
    }

    /**
     * Reads a revision reference: `None`, a single value, or a list/tuple of values.
     */
    private fun readRevisionList(module: PythonModule, expression: SyntaxNode?): List<String> {
        // The expression is null when the file has no such assignment.
        if (expression == null) return emptyList()
        return when (expression.nodeType) {
            "none" -> emptyList()
            "list", "tuple" -> expression.children.mapNotNull { PythonNodeUtils.extractStringValue(module.tree, it) }
            else -> listOfNotNull(PythonNodeUtils.extractStringValue(module.tree, expression))
        }
    }

    private companion object {
        const val VERSIONS_DIRECTORY = "versions"
    }
}
