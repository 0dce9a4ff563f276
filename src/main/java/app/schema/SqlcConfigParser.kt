/*
 * Turns the text of a sqlc config into SqlcConfigEntry values, one for each item under the sql key
 * that names at least one schema or query path. parse sends the text to one of two readers by file
 * extension, and both apply the same rules: a missing engine becomes "sql", paths may be one
 * string or a list, blank strings are dropped, and gen.go package and out stay null when absent. A
 * parse failure or a missing or ill-shaped sql section gives an empty list instead of an
 * exception. The YAML reader matches syntax-tree node types, and its helpers share the
 * scalarStyles set and the source text.
 */
package app.schema

import com.altatix.diagram.schema.go.SqlcConfigEntry
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Extracts the SQL paths (and a little context) from a `sqlc.yaml` / `sqlc.json`
 * sqlc config, without a full schema parse.
 *
 * YAML is read as a syntax tree via [HclParser] (`lang=yaml`). JSON is read with
 * Jackson. Intentionally minimal, not a faithful sqlc implementation.
 *
 * Recognised shape (YAML):
 * ```
 * version: "1"
 * sql:
 *   - engine: "mysql"
 *     schema: db/schema/schema.sql     # or a list of paths
 *     queries: db/queries              # file or directory
 *     gen:
 *       go:
 *         package: "db"
 *         out: "internal/db"
 * ```
 */
object SqlcConfigParser {

    /** Parses [content]; picks YAML vs JSON by [fileName]. */
    fun parse(fileName: String, content: String): List<SqlcConfigEntry> {
        if (content.isBlank()) return emptyList()
        // Any name not ending in .json, including .yml or a name with no extension, goes to the
        // YAML reader.
        return if (fileName.endsWith(".json", ignoreCase = true)) parseJson(content)
        else parseYaml(content)
    }

    private val mapper = ObjectMapper()

    private fun parseJson(content: String): List<SqlcConfigEntry> {
        // runCatching turns malformed JSON into an empty result, so callers never see a Jackson
        // exception.
        val root = runCatching { mapper.readTree(content) }.getOrNull() ?: return emptyList()
        val sql = root.get("sql") ?: return emptyList()
        if (!sql.isArray) return emptyList()

        val entries = mutableListOf<SqlcConfigEntry>()
        for (child in sql) {
            // A missing engine becomes "" here and is replaced by "sql" when the entry is built.
            val engine = child.get("engine")?.asText()?.trim().orEmpty()
            val schema = readStrings(child.get("schema"))
            val queries = readStrings(child.get("queries"))
            val go = child.get("gen")?.get("go")
            val pkg = go?.get("package")?.asText()?.trim()?.takeIf { it.isNotEmpty() }
            val out = go?.get("out")?.asText()?.trim()?.takeIf { it.isNotEmpty() }
            // An item with no paths is skipped, so {"engine":"mysql"} adds nothing even if gen is
            // set.
            if (schema.isEmpty() && queries.isEmpty()) continue
            entries.add(
                SqlcConfigEntry(
                    engine = engine.ifEmpty { "sql" },
                    schemaPaths = schema,
                    queryPaths = queries,
                    goPackage = pkg,
                    goOut = out,
                )
            )
        }
        return entries
    }

    /** A JSON field may be a single string or a list of strings. */
    private fun readStrings(node: JsonNode?): List<String> = when {
        node == null -> emptyList()
        // Textual nodes are trimmed, and a blank string gives an empty list rather than [""].
        node.isTextual -> listOfNotNull(node.asText().trim().takeIf { it.isNotEmpty() })
        // Array elements go through asText, so ["a", 1, " "] gives ["a", "1"]; unlike the YAML
        // path, duplicates are kept.
        node.isArray -> node.mapNotNull { it.asText().trim().takeIf { s -> s.isNotEmpty() } }
        else -> emptyList()
    }

    // ---- YAML (syntax tree walk) ----

    private val sqlKeys = setOf("engine", "schema", "queries")
    /**
     * Only these node types are read as scalar text; a value made of any other node type is
     * ignored.
     */
    private val scalarStyles = setOf("double_quote_scalar", "single_quote_scalar", "plain_scalar")

    private fun parseYaml(content: String): List<SqlcConfigEntry> {
        val source = runCatching { HclParser.parse("yaml", content) }.getOrNull()
            ?: return emptyList()
        // Takes the first pair keyed sql found among all descendants, not only among top-level
        // keys.
        val sqlPair = source.rootNode().descendants()
            .firstOrNull { it.type() == "block_mapping_pair" && keyOf(it, source) == "sql" }
            ?: return emptyList()

        val entries = mutableListOf<SqlcConfigEntry>()
        for (itemNode in sqlPair.descendants().filter { it.isSequenceItem() }) {
            val mapping = itemNode.descendants().firstOrNull { it.type() == "block_mapping" } ?: continue
            val pairs = mapping.children().filter { it.type() == "block_mapping_pair" }
            if (pairs.none { keyOf(it, source) in sqlKeys }) continue
            val engine = pairs.firstOrNull { keyOf(it, source) == "engine" }
                ?.let { scalarValue(it, source) } ?: ""
            val schema = pairs.firstOrNull { keyOf(it, source) == "schema" }
                ?.let { stringList(it, source) } ?: emptyList()
            val queries = pairs.firstOrNull { keyOf(it, source) == "queries" }
                ?.let { stringList(it, source) } ?: emptyList()
            // Follows gen, then the first go pair under it, then that pair's first mapping and its
            // direct pairs. Any missing step gives an empty list, so pkg and out stay null.
            val goPairs = pairs.firstOrNull { keyOf(it, source) == "gen" }
                ?.descendants()?.firstOrNull { it.type() == "block_mapping_pair" && keyOf(it, source) == "go" }
                ?.descendants()?.firstOrNull { it.type() == "block_mapping" }?.children()
                ?.filter { it.type() == "block_mapping_pair" } ?: emptyList()
            val pkg = goPairs.firstOrNull { keyOf(it, source) == "package" }
                ?.let { scalarValue(it, source) }
            val out = goPairs.firstOrNull { keyOf(it, source) == "out" }
                ?.let { scalarValue(it, source) }
            if (schema.isEmpty() && queries.isEmpty()) continue
            entries.add(
                SqlcConfigEntry(
                    engine = engine.ifEmpty { "sql" },
                    schemaPaths = schema, queryPaths = queries,
                    goPackage = pkg, goOut = out,
                )
            )
        }
        return entries
    }

    /**
     * A pair without a key gives "", which matches none of the looked-up names; quoted keys such
     * as "sql" are unquoted so they still match.
     */
    private fun keyOf(pair: SyntaxNode, source: SourceText): String =
        pair.childByFieldName("key")?.let { source.textOf(it) }?.unquote() ?: ""

    private fun scalarValue(pair: SyntaxNode, source: SourceText): String? {
        val value = pair.childByFieldName("value") ?: return null
        // Uses the first scalar anywhere under the value, so a list value yields only its first
        // element, and package: "" yields null.
        val scalar = value.descendants().firstOrNull { it.type() in scalarStyles } ?: return null
        return source.textOf(scalar).unquote().takeIf { it.isNotEmpty() }
    }

    /** A value may be a block sequence of scalars, or a single / flow scalar. */
    private fun stringList(pair: SyntaxNode, source: SourceText): List<String> {
        val value = pair.childByFieldName("value") ?: return emptyList()
        val children = value.descendants().filter { it.isSequenceItem() || it.type() == "flow_node" }.toList()
        // With block items, each item contributes its first scalar. Otherwise every scalar under
        // the value is taken, which covers a single scalar and a flow list such as [a.sql, b.sql].
        val out = if (children.any { it.type() == "block_sequence_item" }) {
            children.filter { it.type() == "block_sequence_item" }
                .mapNotNull { item ->
                    item.descendants().firstOrNull { it.type() in scalarStyles }
                        ?.let { source.textOf(it) }?.unquote()
                }
        } else {
            value.descendants().filter { it.isScalar() }.map { source.textOf(it).unquote() }.toList()
        }
        // Blank entries are dropped and repeats collapsed, so [a.sql, a.sql] gives ["a.sql"].
        return out.filter { it.isNotEmpty() }.distinct()
    }

    /**
     * Strips one surrounding pair of double quotes, then one pair of single quotes, so "'x'"
     * becomes x; escapes inside are left as written.
     */
    private fun String.unquote(): String =
        trim().removeSurrounding("\"").removeSurrounding("'").trim()

    private fun SyntaxNode.isSequenceItem(): Boolean = type() == "block_sequence_item"
    private fun SyntaxNode.isScalar(): Boolean = type() in scalarStyles
}
