/*
 * Captures one Python class from a syntax tree: name, positional bases, keyword arguments, body
 * statements and line span. The Factory builds it from a class_definition node, giving null when
 * the name field is missing.
 */
package app.schema

/**
 * Represents a class definition in Python.
 */
class ClassDefinition(
    private val filePath: String,
    val className: String,
    val bases: List<SyntaxNode>,
    val keywordArguments: Map<String, SyntaxNode>,
    val body: List<SyntaxNode>,
    val startLine: Int,
    val endLine: Int,
) {
    fun name(): String = className

    fun body(): List<SyntaxNode> = body

    /**
     * Looks only at direct body statements and returns the body statements of the first nested
     * class whose name text equals name, or an empty list if none matches.
     */
    fun findClassBody(source: SourceText, name: String): List<SyntaxNode> {
        return body.firstOrNull { child ->
            child.type() == "class_definition" &&
                child.childByFieldName("name")?.let(source::text) == name
        }
            ?.childByFieldName("body")
            ?.let(PythonNodeUtils::getStatementNodes)
            .orEmpty()
    }

    companion object Factory {
        fun create(
            filePath: String,
            source: SourceText,
            node: SyntaxNode,
        ): ClassDefinition? {
            val className = node.childByFieldName("name")?.let(source::text) ?: return null
            // Nodes flagged as extra are dropped before arguments are split into keywords and
            // bases.
            val argumentNodes =
                node.childByFieldName("superclasses")?.namedChildren()
                    ?.filterNot(SyntaxNode::isExtra)
                    .orEmpty()
            val keywordArguments =
                argumentNodes
                    .filter { it.type() == "keyword_argument" }
                    .mapNotNull { argument ->
                        val name = argument.childByFieldName("name")?.let(source::text)
                        val value = name?.let { argument.childByFieldName("value") }
                        // For class A(Base, metaclass=M) this yields "metaclass" paired with M; a
                        // repeated keyword keeps its last value in toMap.
                        if (name == null || value == null) null else name to value
                    }
                    .toMap()
            val bases = argumentNodes.filterNot { it.type() == "keyword_argument" }
            val body = node.childByFieldName("body")?.let(PythonNodeUtils::getStatementNodes).orEmpty()
            // A decorated class starts at its decorators
            val range = node.parent()?.takeIf { it.type() == "decorated_definition" } ?: node
            // endLine comes from the class node itself, while startLine may come from the
            // decorator wrapper.
            return ClassDefinition(
                filePath = filePath,
                className = className,
                bases = bases,
                keywordArguments = keywordArguments,
                body = body,
                startLine = range.startLine(),
                endLine = node.endLine(),
            )
        }
    }
}
