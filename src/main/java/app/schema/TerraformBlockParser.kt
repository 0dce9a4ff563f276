/*
 * Turns Terraform source text into a flat list of TfBlock records, one for each supported
 * top-level block and one for each entry of a locals block, each carrying the references it makes.
 * parseBlocks parses the text with HclParser, walks the root body's block children and passes each
 * one to parseBlock. parseBlock collects labels, a flattened attribute map and a for_each/count
 * summary. parseReferences scans every expression under a node and classifies it by its root
 * identifier. A parse failure yields an empty list instead of an exception.
 */
package app.schema

import com.altatix.diagram.infra.TfBlock
import com.altatix.diagram.infra.TfRef

internal object TerraformBlockParser {
    fun parseBlocks(filePath: String, content: String): List<TfBlock> {
        // This registration runs on every call, before HclParser.parse.
        BlockKeywordRegistry.register(listOf("terraform"))
        // Any exception from the parser, or a null result, gives an empty list, so a malformed
        // file adds no blocks and does not abort the caller.
        val source = runCatching { HclParser.parse("terraform", content) }.getOrNull() ?: return emptyList()
        // Only direct block children of the root body become TfBlocks; nested blocks serve only as
        // sources of references inside parseBlock.
        val body = source.root().firstChildOfType("body") ?: return emptyList()
        return body.children()
            .filter { it.type() == "block" }
            .flatMap { parseBlock(source, filePath, it) }
    }

    /**
     * Returns a list because a locals block expands to one TfBlock per attribute, while
     * unsupported block types yield none.
     */
    private fun parseBlock(source: SourceText, filePath: String, node: SyntaxNode): List<TfBlock> {
        // The first identifier child is the block's type keyword; a block without one is skipped.
        val type = source.text(node.firstChildOfType("identifier") ?: return emptyList())
        // The type identifier also passes this filter, so drop(1) removes it; e.g. resource
        // "x_bucket" "logs" gives labels [x_bucket, logs].
        val labels = node.children()
            .filter { it.type() == "string_lit" || it.type() == "identifier" }
            .drop(1)
            .map { source.stringLiteralText(it) }
        val body = node.firstChildOfType("body")
        val attributes = body?.children().orEmpty().filter { it.type() == "attribute" }

        // Each local gets its own name as its only label, offsets covering just its attribute, a
        // one-entry attribute map and no forEachExpr; its references are owned by the local name.
        if (type == "locals") {
            return attributes.map { attr ->
                val local = attr.firstChildOfType("identifier")?.let { source.text(it) }.orEmpty()
                TfBlock(
                    kind = "local",
                    labels = listOf(local),
                    filePath = filePath,
                    startOffset = attr.startOffset(),
                    endOffset = attr.endOffset(),
                    references = attr.parseReferences(source, local),
                    attributes = mapOf(local to source.attributeValue(attr)),
                    forEachExpr = null,
                )
            }
        }
        // Kinds such as provider or terraform blocks stop here.
        if (type !in topLevelBlockTypes) return emptyList()

        // A linked map keeps source order; a repeated key keeps its first position but takes the
        // last value.
        val attributesMap = linkedMapOf<String, String>()
        attributes.forEach { attr ->
            val key = attr.firstChildOfType("identifier")?.let { source.text(it) }.orEmpty()
            attributesMap[key] = source.attributeValue(attr)
        }
        // Both attributes and nested blocks feed references, owned by the attribute key or nested
        // block type; e.g. a ref inside a nested ingress block is owned by "ingress".
        val references = body?.children().orEmpty().flatMap { item ->
            when (item.type()) {
                "attribute", "block" -> {
                    val childName = item.firstChildOfType("identifier")?.let { source.text(it) }.orEmpty()
                    item.parseReferences(source, childName)
                }
                else -> emptyList()
            }
        }
        // for_each wins over count when both exist; e.g. count = 3 gives "count = 3", built from
        // the already normalized and capped value.
        val forEachExpr = listOf("for_each", "count").firstNotNullOfOrNull { key ->
            attributesMap[key]?.let { "$key = $it" }
        }
        return listOf(
            TfBlock(
                kind = type,
                labels = labels,
                filePath = filePath,
                startOffset = node.startOffset(),
                endOffset = node.endOffset(),
                references = references,
                attributes = attributesMap,
                forEachExpr = forEachExpr,
            )
        )
    }

    /**
     * Every expression descendant is examined, including ones nested in other expressions, so each
     * can yield its own ref.
     */
    private fun SyntaxNode.parseReferences(source: SourceText, ownerName: String): List<TfRef> = descendants()
        .filter { it.type() == "expression" }
        .mapNotNull { expr ->
            val parts = expr.children()
            val rootNode = parts.firstOrNull() ?: return@mapNotNull null
            // Only expressions starting with a bare variable count; any other first child, such as
            // a literal, yields nothing.
            if (rootNode.type() != "variable_expr") return@mapNotNull null
            val root = source.text(rootNode.firstChildOfType("identifier") ?: return@mapNotNull null)
            // Takes the leading run of .name accesses and stops at the first other part; e.g.
            // var.tags.env[0] gives [tags, env].
            val terminalParts = parts.drop(1).takeWhile { it.type() == "get_attr" }
                .mapNotNull { attr -> attr.firstChildOfType("identifier")?.let { source.text(it) } }
            // The nearest enclosing attribute or object element names the property; for an object
            // element, the first identifier in its key is used, else ownerName.
            val currentAttribute = expr.ancestors()
                .firstOrNull { it.type() == "attribute" || it.type() == "object_elem" }
            val propertyName = currentAttribute?.let { node ->
                val ident = if (node.type() == "attribute") node.firstChildOfType("identifier")
                else node.childByField("key")?.descendants()?.firstOrNull { it.type() == "identifier" }
                ident?.let { source.text(it) }
            } ?: ownerName
            // Key of the innermost object element between the expression and the owning node
            val accessKey = expr.ancestors()
                .takeWhile { it != this }
                .filter { it.type() == "object_elem" }
                .firstOrNull()
                ?.childByField("key")?.descendants()?.firstOrNull { it.type() == "identifier" || it.type() == "template_literal" }
                ?.let { source.text(it) }

            // Worked cases: var.region gives a var ref named region; local.cfg.name gives local
            // cfg with fieldName name; module.net.vpc_id gives module net with subPath vpc_id;
            // data.x_ami.latest gives resourceType x_ami and name latest.
            when (root) {
                "var" -> terminalParts.firstOrNull()?.let { ref ->
                    TfRef(
                        kind = "var",
                        resourceType = "",
                        name = ref,
                        subPath = null,
                        owner = ownerName,
                        offset = expr.startOffset(),
                        propertyName = propertyName,
                        fieldName = terminalParts.getOrNull(1),
                        accessKey = accessKey,
                    )
                }
                "local" -> terminalParts.firstOrNull()?.let { ref ->
                    TfRef(
                        kind = "local",
                        resourceType = "",
                        name = ref,
                        subPath = null,
                        owner = ownerName,
                        offset = expr.startOffset(),
                        propertyName = propertyName,
                        fieldName = terminalParts.getOrNull(1),
                        accessKey = accessKey,
                    )
                }
                "module" -> terminalParts.firstOrNull()?.let { ref ->
                    TfRef(
                        kind = "module",
                        resourceType = "",
                        name = ref,
                        subPath = terminalParts.getOrNull(1),
                        owner = ownerName,
                        offset = expr.startOffset(),
                        propertyName = propertyName,
                        fieldName = null,
                        accessKey = accessKey,
                    )
                }
                "data" -> if (terminalParts.size >= 2) {
                    // A data ref needs both the data source type and its name.
                    TfRef(
                        kind = "data",
                        resourceType = terminalParts[0],
                        name = terminalParts[1],
                        subPath = null,
                        owner = ownerName,
                        offset = expr.startOffset(),
                        propertyName = propertyName,
                        fieldName = null,
                        accessKey = accessKey,
                    )
                } else {
                    null
                }
                in reservedIdentifiers -> null
                else -> {
                    // Any other root is taken as a resource type only if it has an underscore and
                    // at least one access; e.g. x_instance.web.id gives resource x_instance named
                    // web.
                    if (terminalParts.isEmpty() || !root.contains('_')) {
                        null
                    } else {
                        TfRef(
                            kind = "resource",
                            resourceType = root,
                            name = terminalParts[0],
                            subPath = null,
                            owner = ownerName,
                            offset = expr.startOffset(),
                            propertyName = propertyName,
                            fieldName = null,
                            accessKey = accessKey,
                        )
                    }
                }
            }
        }
        .toList()

    /**
     * For a quoted string only template_literal children are joined, so the quotes are left out;
     * an identifier label is taken as its raw text.
     */
    private fun SourceText.stringLiteralText(node: SyntaxNode): String = when (node.type()) {
        "string_lit" -> node.children()
            .filter { it.type() == "template_literal" }
            .joinToString(separator = "") { text(it) }
        else -> text(node)
    }

    private fun SourceText.attributeValue(node: SyntaxNode): String {
        // An attribute without an expression child yields an empty value.
        val raw = node.firstChildOfType("expression")?.let { text(it) }.orEmpty()
        // Collapsing whitespace turns multi-line values such as maps into one line.
        val normalized = raw.replace(Regex("\\s+"), " ").trim()
        // Strip the quotes of a plain string literal that has no interpolation
        val unquoted = if (normalized.length >= 2 && normalized.startsWith('"') && normalized.endsWith('"') && !normalized.contains("\${")) {
            normalized.substring(1, normalized.length - 1)
        } else {
            normalized
        }
        // The 200-character cap is applied after unquoting, so stored values and forEachExpr text
        // stay bounded.
        return unquoted.take(200)
    }

    /**
     * Apart from locals, only these kinds become TfBlocks.
     */
    private val topLevelBlockTypes = setOf("resource", "data", "module", "variable", "output")
    /**
     * Roots that never produce a reference; var, local, module and data are matched before this
     * set is checked.
     */
    private val reservedIdentifiers = setOf("each", "count", "self", "path", "terraform", "true", "false", "null")
}
