package app.schema

import org.treesitter.TSTree

/**
 * A source text and its syntax tree. Tree-sitter's offsets count UTF-8 bytes, so a node's text is
 * cut from the UTF-8 bytes of the source.
 */
class SourceText(text: String, private val tree: TSTree) {
    private val bytes = text.toByteArray(Charsets.UTF_8)

    fun rootNode(): SyntaxNode = SyntaxNode(tree.rootNode)
    fun root(): SyntaxNode = rootNode()

    fun text(node: SyntaxNode): String =
        String(bytes, node.startOffset(), node.endOffset() - node.startOffset(), Charsets.UTF_8)
    fun textOf(node: SyntaxNode): String = text(node)
}
