/*
 * Parses Python source into a module record and resolves names used in it to dotted import paths.
 * parse runs HclParser on the text, giving null if that throws, then scans top-level import
 * statements to fill an alias map from local name to dotted path and a list of modules imported
 * with a wildcard, and collects top-level classes. resolveDottedName and refersTo read only those
 * two collections and the tree, so they see exactly the imports found at parse time.
 */
package app.schema

/**
 * Represents a parsed Python module.
 */
class PythonModule(
    val moduleName: String,
    val tree: SourceText,
    val aliases: Map<String, String>,
    val searchPaths: List<String>,
    val classes: List<ClassDefinition>,
) {
    /**
     * Recomputed from the tree on every access rather than stored.
     */
    val statements: List<SyntaxNode>
        get() = PythonNodeUtils.getStatementNodes(tree.rootNode())

    fun tree(): SourceText = tree

    fun nodeText(node: SyntaxNode): String = tree.text(node)

    /**
     * Resolve a dotted name to an absolute import path.
     */
    fun resolveDottedName(node: SyntaxNode?): String? {
        // For from django.db import models, the identifier models maps to "django.db.models", so
        // models.Model resolves to "django.db.models.Model"; an unknown identifier gets the first
        // wildcard module as prefix, else stays bare, and a null node or any other node type gives
        // null.
        return when (node?.type()) {
            "identifier" -> {
                val name = nodeText(node)
                aliases[name]
                    ?: searchPaths.firstOrNull()?.let { "$it.$name" }
                    ?: name
            }
            "attribute" -> {
                val objectName = resolveDottedName(node.childByFieldName("object"))
                val attributeName = node.childByFieldName("attribute")?.let(::nodeText)
                if (objectName == null || attributeName == null) null else "$objectName.$attributeName"
            }
            else -> null
        }
    }

    /**
     * Check if a node refers to a specific module attribute.
     */
    fun refersTo(
        node: SyntaxNode?,
        moduleName: String,
        attributeName: String,
    ): Boolean =
        candidateNames(node).any { dottedName ->
            dottedName.substringAfterLast('.') == attributeName &&
                (dottedName.startsWith("$moduleName.") || dottedName == moduleName)
        }

    /**
     * Unlike resolveDottedName, an unknown identifier yields one candidate per wildcard module, so
     * refersTo matches if any of them fits; the bare name is used only when there are no wildcard
     * modules.
     */
    private fun candidateNames(node: SyntaxNode?): List<String> {
        return when (node?.type()) {
            "identifier" -> {
                val name = nodeText(node)
                aliases[name]?.let { listOf(it) }
                    ?: searchPaths.map { "$it.$name" }.ifEmpty { listOf(name) }
            }
            "attribute" -> {
                val attribute = node.childByFieldName("attribute")?.let(::nodeText) ?: return emptyList()
                candidateNames(node.childByFieldName("object")).map { "$it.$attribute" }
            }
            else -> emptyList()
        }
    }

    companion object Factory {
        fun parse(filePath: String, source: String): PythonModule? {
            val tree =
                runCatching { HclParser.parse("python", source) }
                    .getOrNull() ?: return null
            val aliases = mutableMapOf<String, String>()
            val searchPaths = mutableListOf<String>()

            // Only direct children of the root are scanned, so imports inside functions, classes
            // or other blocks add nothing, and a later import overwrites an earlier alias with the
            // same local name.
            for (node in tree.rootNode().children()) {
                when (node.type()) {
                    "import_statement" -> {
                        for (child in node.childrenByFieldName("name")) {
                            if (child.type() == "aliased_import") {
                                val name = child.childByFieldName("name")?.let(tree::text) ?: continue
                                child.childByFieldName("alias")?.let { aliases[tree.text(it)] = name }
                            } else if (child.type() == "dotted_name") {
                                val name = tree.text(child)
                                // import a.b.c binds only a to itself, so a.b.c.X later resolves
                                // through the attribute chain to "a.b.c.X".
                                aliases[name.substringBefore('.')] = name.substringBefore('.')
                            }
                        }
                    }
                    "import_from_statement" -> {
                        val moduleText = node.childByFieldName("module_name")?.let(tree::text) ?: continue
                        // Wildcard imports make every name of the module a candidate
                        if (node.namedChildren().any { it.type() == "wildcard_import" }) {
                            searchPaths += moduleText
                        }
                        // A relative module such as "." already ends with a dot, so from . import
                        // x maps x to ".x" rather than "..x".
                        val prefix = if (moduleText.endsWith('.')) moduleText else "$moduleText."
                        for (child in node.childrenByFieldName("name")) {
                            when (child.type()) {
                                "dotted_name" -> {
                                    val name = tree.text(child)
                                    aliases[name] = prefix + name
                                }
                                "aliased_import" -> {
                                    val name = child.childByFieldName("name")?.let(tree::text) ?: continue
                                    child.childByFieldName("alias")?.let { aliases[tree.text(it)] = prefix + name }
                                }
                            }
                        }
                    }
                }
            }

            val classes =
                PythonNodeUtils.getStatementNodes(tree.rootNode()).mapNotNull { node ->
                    val definition = if (node.type() == "decorated_definition") node.childByFieldName("definition") else node
                    if (definition?.type() == "class_definition") {
                        ClassDefinition.create(filePath, tree, definition)
                    } else {
                        null
                    }
                }

            // The file path is stored as the module name.
            return PythonModule(filePath, tree, aliases, searchPaths, classes)
        }
    }
}
