package app.schema

import org.treesitter.TSNode

/**
 * A node of a tree-sitter syntax tree. Lines are 1-based; offsets count UTF-8 bytes. Two nodes are
 * equal when they stand for the same node of the same tree.
 */
class SyntaxNode(private val node: TSNode) {
    val type: String get() = node.type
    fun type(): String = type
    val nodeType: String get() = type

    val isNamed: Boolean get() = node.isNamed
    val isMissing: Boolean get() = node.isMissing
    val isExtra: Boolean get() = node.isExtra
    /** Punctuation and keyword tokens are the unnamed nodes. */
    val isAnonymous: Boolean get() = !node.isNamed
    val isKeyword: Boolean get() = !node.isNamed

    /** All children in order, anonymous ones too. */
    val children: List<SyntaxNode> get() = (0 until node.childCount).map { SyntaxNode(node.getChild(it)) }
    fun children(): List<SyntaxNode> = children
    fun namedChildren(): List<SyntaxNode> = (0 until node.namedChildCount).map { SyntaxNode(node.getNamedChild(it)) }

    /** The first named child, or null. */
    val firstChild: SyntaxNode? get() = if (node.namedChildCount > 0) SyntaxNode(node.getNamedChild(0)) else null
    fun firstChild(): SyntaxNode? = firstChild
    fun firstChildOfType(type: String): SyntaxNode? = children.firstOrNull { it.type == type }

    fun childByFieldName(name: String): SyntaxNode? = wrap(node.getChildByFieldName(name))
    fun childByField(name: String): SyntaxNode? = childByFieldName(name)
    fun child(name: String): SyntaxNode? = childByFieldName(name)
    fun childrenByFieldName(name: String): List<SyntaxNode> =
        (0 until node.childCount).filter { node.getFieldNameForChild(it) == name }.map { SyntaxNode(node.getChild(it)) }
    fun childrenByField(name: String): List<SyntaxNode> = childrenByFieldName(name)

    fun parent(): SyntaxNode? = wrap(node.parent)
    /** The parent, its parent, and so on to the root. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent()) { it.parent() }
    /** This node, then its ancestors. */
    fun chain(): Sequence<SyntaxNode> = generateSequence(this) { it.parent() }
    /** Every node below this one, depth first in source order. */
    val descendants: Sequence<SyntaxNode> get() = children.asSequence().flatMap { sequenceOf(it) + it.descendants }
    fun descendants(): Sequence<SyntaxNode> = descendants

    val startLine: Int get() = node.startPoint.row + 1
    fun startLine(): Int = startLine
    val line: Int get() = startLine
    val endLine: Int get() = node.endPoint.row + 1
    fun endLine(): Int = endLine
    fun startOffset(): Int = node.startByte
    fun endOffset(): Int = node.endByte

    override fun equals(other: Any?): Boolean = other is SyntaxNode && other.node == node
    override fun hashCode(): Int = node.hashCode()

    private fun wrap(found: TSNode?): SyntaxNode? = found?.takeUnless { it.isNull }?.let(::SyntaxNode)
}
