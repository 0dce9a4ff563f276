/*
 * Reads Python syntax tree nodes into plain values: statement lists, literal strings, call
 * arguments, booleans, names, simple assignments and type annotations with their wrappers removed.
 * The functions keep no state and build on one another. getCalleeName delegates to
 * getIdentifierName, nodeToText uses extractStringValue and getIdentifierName, and unwrapType uses
 * isNoneType on each pass. Callers must pass the SourceText that the nodes' text is read from.
 */
package app.schema

/**
 * Helpers for reading Python syntax tree nodes.
 */
internal object PythonNodeUtils {
    /**
     * Argument kinds that getPositionalArguments drops: keyword arguments and splatted arguments.
     */
    private val NON_POSITIONAL_ARG_TYPES = setOf(
        "keyword_argument",
        "list_splat",
        "dictionary_splat",
    )

    internal fun getStatementNodes(node: SyntaxNode): List<SyntaxNode> {
        // Anonymous children are dropped. An expression_statement is replaced by its first child,
        // so a bare call `f()` yields the call node. If the statement has no child, the statement
        // node itself is kept.
        return node.children.filter { !it.isAnonymous }
            .map { if (it.type == "expression_statement") it.firstChild ?: it else it }
    }

    internal fun extractStringValue(source: SourceText, node: SyntaxNode?): String? {
        node ?: return null
        return when (node.type) {
            "string" -> {
                // A string with an interpolation has no fixed value, so the result is null.
                if (node.children.any { it.type == "interpolation" }) return null
                // Content and escape parts are joined as source.text returns them, with no
                // decoding done here.
                val parts = node.children
                    .filter { it.type == "string_content" || it.type == "escape_sequence" }
                    .map { source.text(it) }
                parts.joinToString("")
            }
            "concatenated_string" -> {
                val parts = node.children.filter { !it.isAnonymous }.map {
                    // This return leaves the whole function, so a single non-literal part makes
                    // the concatenation null. For example, `"a" "b"` gives `ab`.
                    extractStringValue(source, it) ?: return null
                }
                parts.joinToString("")
            }
            else -> null
        }
    }

    internal fun getPositionalArguments(node: SyntaxNode): List<SyntaxNode> {
        val argList = node.childByField("arguments") ?: return emptyList()
        // For `f(x, *rest, key=1)`, only `x` is returned.
        return argList.children.filter {
            !it.isAnonymous && it.type !in NON_POSITIONAL_ARG_TYPES
        }
    }

    internal fun getKeywordArguments(source: SourceText, node: SyntaxNode): Map<String, SyntaxNode> {
        val argList = node.childByField("arguments") ?: return emptyMap()
        // A keyword argument missing its name or value is skipped. If a name appears twice, toMap
        // keeps the last value.
        return argList.children.filter { it.type == "keyword_argument" }
            .mapNotNull { kwarg ->
                val name = kwarg.childByField("name")?.let { source.text(it) } ?: return@mapNotNull null
                val value = kwarg.childByField("value") ?: return@mapNotNull null
                name to value
            }
            .toMap()
    }

    /**
     * Only the literal nodes true and false give a Boolean; every other node, and null, gives
     * null.
     */
    internal fun parseBoolean(node: SyntaxNode?): Boolean? = when (node?.type) {
        "true" -> true
        "false" -> false
        else -> null
    }

    internal fun getCalleeName(source: SourceText, node: SyntaxNode): String? {
        val func = node.childByField("function")
        return getIdentifierName(source, func)
    }

    /**
     * An attribute gives only its final name, so `models.CharField` gives `CharField`. Any other
     * node type gives null.
     */
    internal fun getIdentifierName(source: SourceText, node: SyntaxNode?): String? {
        node ?: return null
        return when (node.type) {
            "identifier" -> source.text(node)
            "attribute" -> {
                val attr = node.childByField("attribute") ?: return null
                source.text(attr)
            }
            else -> null
        }
    }

    internal class AssignmentInfo(
        val name: String,
        val annotation: SyntaxNode?,
        val value: SyntaxNode?,
        val line: Int,
    )

    /**
     * Only a single plain identifier target is accepted, so `self.x = 1` and `a, b = t` give null.
     * A bare annotation `x: int` has no right side, so its value is null.
     */
    internal fun parseAssignment(source: SourceText, node: SyntaxNode): AssignmentInfo? {
        if (node.type != "assignment") return null
        val left = node.childByField("left") ?: return null
        if (left.type != "identifier") return null
        val typeNode = node.childByField("type")
        val annotationTypeNode = typeNode?.let {
            if (it.type == "type") it.firstChild else it
        }
        return AssignmentInfo(
            name = source.text(left),
            annotation = annotationTypeNode,
            value = node.childByField("right"),
            line = node.startLine,
        )
    }

    /**
     * Strips Optional/Union/Annotated/Mapped wrappers and `X | None` unions,
     * returning the inner type node and whether a nullable wrapper was seen.
     */
    internal fun unwrapType(source: SourceText, node: SyntaxNode): Pair<SyntaxNode, Boolean> {
        var current = node
        var nullable = false
        // Each pass peels one wrapper and moves to a child node, until a branch returns the
        // current node and the flag.
        while (true) {
            when {
                current.type == "type" && current.firstChild != null -> {
                    current = current.firstChild!!
                }
                current.type == "generic_type" || current.type == "subscript" -> {
                    // The constructor is taken from the value field, or else from the first
                    // identifier child.
                    val constructor = current.childByField("value")
                        ?: current.children.firstOrNull { it.type == "identifier" }
                    val constructorName = constructor?.let { getIdentifierName(source, it) }
                    val params = if (current.type == "subscript") {
                        current.childrenByField("subscript")
                    } else {
                        val paramList = current.children.find { it.type == "type_parameter" }
                        paramList?.children?.filter { !it.isAnonymous } ?: emptyList()
                    }
                    when (constructorName) {
                        "Annotated", "Mapped" -> {
                            current = params.firstOrNull() ?: return current to nullable
                        }
                        "Optional" -> {
                            nullable = true
                            current = params.firstOrNull() ?: return current to nullable
                        }
                        "Union" -> {
                            val nonNone = params.filter { !isNoneType(it) }
                            // `Union[int, None]` becomes `int` and is marked nullable. `Union[int,
                            // str]` and `Union[int, str, None]` are returned as they stand,
                            // because more than one non-None member remains.
                            if (nonNone.size == 1 && nonNone.size != params.size) {
                                nullable = true
                                current = nonNone.first()
                            } else {
                                return current to nullable
                            }
                        }
                        else -> return current to nullable
                    }
                }
                current.type == "binary_operator" || current.type == "union_type" -> {
                    val params = if (current.type == "binary_operator") {
                        listOfNotNull(
                            current.childByField("left"),
                            current.childByField("right"),
                        )
                    } else {
                        current.children.filter { !it.isAnonymous }
                    }
                    val nonNone = params.filter { !isNoneType(it) }
                    // `int | None` becomes `int` and is marked nullable. For `int | str | None`,
                    // the left side `int | str` is kept and marked nullable; the next pass finds
                    // no None and returns it unchanged.
                    if (nonNone.size != params.size && nonNone.isNotEmpty()) {
                        nullable = true
                        current = nonNone.first()
                    } else {
                        return current to nullable
                    }
                }
                else -> return current to nullable
            }
        }
    }

    private fun isNoneType(node: SyntaxNode): Boolean {
        if (node.type == "none") return true
        // Also counts a type wrapper whose first child is None.
        if (node.type == "type" && node.firstChild?.type == "none") return true
        return false
    }

    internal fun nodeToText(source: SourceText, node: SyntaxNode): String {
        return when (node.type) {
            "string" -> {
                // A literal string renders as its value without quotes. An interpolated string
                // falls back to its raw source.
                extractStringValue(source, node) ?: source.text(node)
            }
            "call" -> {
                val func = node.childByField("function")
                // An attribute callee keeps only its last name, so `models.ForeignKey(...)`
                // renders as `ForeignKey(...)`. Any other callee keeps its full text.
                val funcName = if (func?.type == "attribute") {
                    getIdentifierName(source, func)
                } else {
                    func?.let { source.text(it) }
                }
                // The argument text includes its parentheses, which is why an empty list compares
                // equal to `()`.
                val args = node.childByField("arguments")?.let { source.text(it) } ?: ""
                // Empty argument lists are omitted from the rendered call
                (funcName ?: "") + (if (args == "()") "" else args)
            }
            "attribute" -> {
                // A dotted name is reduced to its final part.
                getIdentifierName(source, node) ?: source.text(node)
            }
            else -> source.text(node)
        }
    }

    /**
     * [nodeToText] on one line: a run of white space holding a line break becomes one space, or
     * nothing just inside a bracket, so `models.ForeignKey(\n    to="app.author",\n)` gives
     * `ForeignKey(to="app.author",)`.
     */
    internal fun formatExpression(source: SourceText, node: SyntaxNode): String =
        nodeToText(source, node)
            .replace(Regex("(?<=[(\\[{])\\s*\n\\s*|\\s*\n\\s*(?=[)\\]}])"), "")
            .replace(Regex("\\s*\n\\s*"), " ")
}
