/*
 * Turns Go source files that declare GORM models or ent schemas into diagram tables and
 * relationship hints, then merges the per-file results into one database diagram.
 * parseGoSchemaFile does a cheap text check, parses the source, and looks at imports to decide
 * which framework collectors to run. The collectors walk top-level type and method declarations to
 * build tables and GoSchemaEdgeHint values that still name their targets loosely. buildDiagram
 * runs last, over every file's results, and resolves each hint to a real table id, dropping hints
 * whose target cannot be found.
 */
package app.schema

import com.altatix.client.response.DatabaseColumn
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.DatabaseEdge
import com.altatix.client.response.DatabaseTable
import com.altatix.diagram.schema.go.GoSchemaEdgeHint
import com.altatix.diagram.schema.go.GoSchemaFileResult

object GoSchemaDiagramParser {

    /**
     * Capitalized field types listed here are treated as scalar columns, not as relations to
     * another model, when a struct field is classified below.
     */
    private val knownValueTypes =
        setOf(
            "Time",
            "Duration",
            "UUID",
            "Decimal",
            "RawMessage",
            "NullString",
            "NullInt64",
            "NullBool",
            "NullTime",
            "DeletedAt"
        )

    /**
     * Returns null when the text has no GORM or ent markers, when parsing throws, or when no table
     * is found; otherwise both collectors may add tables to the same result.
     */
    fun parseGoSchemaFile(filePath: String, source: String): GoSchemaFileResult? {
        // Plain substring checks skip parsing for most unrelated Go files; they can match comments
        // or strings, so the import checks below decide which collectors actually run.
        val hasGorm = "gorm" in source
        val hasEnt = "entgo.io/ent" in source || "ent.Schema" in source
        if (!hasGorm && !hasEnt) {
            return null
        }

        // Any exception from the parser is swallowed and treated as "not a schema file".
        val parsedSource = runCatching {
            HclParser.parse("go", source)
        }.getOrNull() ?: return null

        val imports = parsedSource.root()
            .descendants()
            .filter { it.isImportSpec() }
            .mapNotNull { importPath(parsedSource, it) }
            .toSet()

        // Each framework is detected by an import path or by source markers, so a file may qualify
        // for both collectors.
        val usesEnt = imports.any { it.startsWith("entgo.io/ent") } || "ent.Schema" in source
        val usesGorm =
            imports.any { it.contains("gorm.io/gorm") || it.contains("jinzhu/gorm") } ||
                "gorm:\"" in source ||
                "gorm.Model" in source

        val tables = mutableListOf<DatabaseTable>()
        val edges = mutableListOf<GoSchemaEdgeHint>()
        // When both collectors find tables, "ent" is kept as the label; a returned result always
        // has a non-empty framework because tables are only added after it is set.
        var framework = ""

        if (usesEnt) {
            val (entTables, entEdges) = collectEntTables(filePath, parsedSource)
            if (entTables.isNotEmpty()) {
                framework = "ent"
                tables += entTables
                edges += entEdges
            }
        }

        if (usesGorm) {
            val (gormTables, gormEdges) = collectStructTables(filePath, parsedSource)
            if (gormTables.isNotEmpty()) {
                if (framework.isEmpty()) {
                    framework = "gorm"
                }
                tables += gormTables
                edges += gormEdges
            }
        }

        if (tables.isEmpty()) {
            return null
        }

        return GoSchemaFileResult(framework, tables, edges)
    }

    /**
     * Resolves edge hints from all files against the combined table set, so a hint in one file can
     * point at a table declared in another.
     */
    fun buildDiagram(
        name: String,
        files: List<String>,
        results: List<GoSchemaFileResult>
    ): DatabaseDiagram {
        // When two files produce the same table id, the first result's table is kept.
        val tables = results.flatMap { it.tables }.distinctBy { it.id }
        val tablesById = tables.associateBy { it.id }
        // Maps lowercased Go type names to table ids, so a hint naming "User" or "user" reaches a
        // table whose model is User.
        val tablesByModel =
            tables
                .mapNotNull { table -> table.model?.lowercase()?.let { it to table.id } }
                .toMap()

        // Lookup order is exact id (lowercased), then model name, then the pluralized snake case
        // form; for example a hint target "OrderItem" tries "orderitem", then model "orderitem",
        // then "order_items". Unresolved hints are dropped silently.
        val edges =
            results
                .flatMap { it.edges }
                .mapNotNull { hint ->
                    val targetTableId =
                        tablesById[hint.targetModelOrTable.lowercase()]?.id
                            ?: tablesByModel[hint.targetModelOrTable.lowercase()]
                            ?: tablesById[pluralize(hint.targetModelOrTable.toSnakeCase())]?.id
                            ?: return@mapNotNull null

                    // A hint that points back to its own table is dropped only when it carries no
                    // columns.
                    if (targetTableId == hint.fromTable && hint.columns.isEmpty()) {
                        null
                    } else {
                        // The id encodes source, target and columns, for example
                        // "orders->users:user_id", so the distinctBy below merges duplicate hints
                        // for the same columns.
                        DatabaseEdge(
                            id =
                                "${hint.fromTable}->$targetTableId:${hint.columns.joinToString(",")}",
                            source = hint.fromTable,
                            target = targetTableId,
                            sourceColumns = hint.columns,
                            file = hint.file,
                            line = hint.line,
                            confidence = "declared"
                        )
                    }
                }
                .distinctBy { it.id }

        // Files, tables and frameworks are sorted so the output order does not depend on file
        // processing order; edges keep discovery order.
        return DatabaseDiagram(
            name = name,
            files = files.sorted(),
            issues = emptyList(),
            tables = tables.sortedWith(TableNameComparator()),
            edges = edges,
            frameworks = results.map { it.framework }.distinct().sorted()
        )
    }

    /**
     * Works in two passes because a TableName method may appear before or after the struct it
     * renames.
     */
    private fun collectStructTables(
        filePath: String,
        source: SourceText
    ): Pair<List<DatabaseTable>, List<GoSchemaEdgeHint>> {
        // First pass: maps a receiver type to the string returned by its TableName method, keeping
        // insertion order.
        val tableNameByStruct = LinkedHashMap<String, String>()
        source.root().children
            .filter { it.type == "method_declaration" }
            .forEach { method ->
                if (method.child("name")?.let(source::textOf) != "TableName") {
                    return@forEach
                }
                // The first type identifier inside the receiver gives the struct name, for a value
                // or a pointer receiver alike.
                val receiverType =
                    method.child("receiver")
                        ?.descendants()
                        ?.firstOrNull { it.type == "type_identifier" }
                        ?.let(source::textOf)
                        ?: return@forEach
                // Only the first double-quoted literal in the body is used, with its quotes
                // removed; a method returning a constant or a backtick string is skipped.
                val tableName =
                    method.child("body")
                        ?.descendants()
                        ?.firstOrNull { it.type == "interpreted_string_literal" }
                        ?.let(source::textOf)
                        ?.removeSurrounding("\"")
                        ?: return@forEach
                if (tableName.isNotBlank()) {
                    tableNameByStruct[receiverType] = tableName
                }
            }

        val tables = mutableListOf<DatabaseTable>()
        val edges = mutableListOf<GoSchemaEdgeHint>()

        // Second pass: each struct type becomes a table only if it embeds gorm.Model, has any gorm
        // tag, or has a TableName method.
        source.root().children.filter { it.type == "type_declaration" }.forEach { typeDecl ->
            typeDecl.children.filter { it.type == "type_spec" }.forEach { spec ->
                val structName = spec.child("name")?.let(source::textOf) ?: return@forEach
                val structType = spec.child("type") ?: return@forEach
                if (structType.type != "struct_type") {
                    return@forEach
                }

                val fields =
                    structType.descendants().filter { it.type == "field_declaration" }.toList()
                // An embedded field has no field identifier, so this matches a bare gorm.Model
                // line and not a field that is merely named Model.
                val gormModel =
                    fields.any { field ->
                        field.children.none { it.type == "field_identifier" } &&
                            source.textOf(field).trim() == "gorm.Model"
                    }
                val hasGormTag =
                    fields.any { field ->
                        field.child("tag")?.let(source::textOf)?.contains("gorm:") == true
                    }
                val hasTableName = tableNameByStruct.contains(structName)
                if (!gormModel && !hasGormTag && !hasTableName) {
                    return@forEach
                }

                // Without TableName, the name is derived, e.g. "UserProfile" becomes
                // "user_profiles".
                val tableName = tableNameByStruct[structName] ?: pluralize(structName.toSnakeCase())
                val columns = mutableListOf<DatabaseColumn>()
                val primaryKeys = mutableListOf<String>()

                // Embedding gorm.Model adds its four standard columns up front, with id as the
                // primary key.
                if (gormModel) {
                    columns +=
                        DatabaseColumn(
                            name = "id",
                            type = "uint",
                            nullable = false,
                            primaryKey = true
                        )
                    columns += DatabaseColumn(name = "created_at", type = "time.Time", nullable = false)
                    columns += DatabaseColumn(name = "updated_at", type = "time.Time", nullable = false)
                    columns +=
                        DatabaseColumn(
                            name = "deleted_at",
                            type = "gorm.DeletedAt",
                            nullable = true
                        )
                    primaryKeys += "id"
                }

                fields.forEach { field ->
                    val names =
                        field.children
                            .filter { it.type == "field_identifier" }
                            .map(source::textOf)
                    // Embedded fields (including gorm.Model, already handled above) produce no
                    // columns.
                    if (names.isEmpty()) {
                        return@forEach
                    }

                    val rawType = field.child("type")?.let(source::textOf)?.trim().orEmpty()
                    // Only the backtick delimiters are removed, leaving text such as
                    // gorm:"column:name" json:"name" for extractGormTag.
                    val rawTag = field.child("tag")?.let(source::textOf)?.removeSurrounding("`").orEmpty()
                    val gormTag = rawTag.extractGormTag("gorm")
                    // A gorm tag of "-" excludes the field from the table and from edges.
                    if (gormTag == "-") {
                        return@forEach
                    }

                    val options = gormTag.orEmpty().parseTagOptions()
                    // Any slice type, or a capitalized unqualified type that is not in
                    // knownValueTypes, counts as a relation: "*User" and "[]Order" do,
                    // "time.Time", "*Time" and "string" do not.
                    val isRelation =
                        rawType.startsWith("[]") ||
                            (rawType.removePrefix("[]").removePrefix("*").let {
                                it.firstOrNull()?.isUpperCase() == true &&
                                    it !in knownValueTypes &&
                                    !it.contains('.')
                            })

                    names.forEach { fieldName ->
                        if (isRelation) {
                            // The foreign key comes from the foreignKey option, or from the field
                            // name, e.g. field Owner gives "owner_id"; the hint targets the bare
                            // type name, such as "User".
                            val foreignKeyColumn =
                                options["foreignkey"]?.toSnakeCase()
                                    ?: "${fieldName.toSnakeCase()}_id"
                            edges +=
                                GoSchemaEdgeHint(
                                    fromTable = tableName,
                                    targetModelOrTable = rawType.removePrefix("[]").removePrefix("*"),
                                    columns = listOf(foreignKeyColumn),
                                    file = filePath,
                                    line = field.startLine
                                )
                            return@forEach
                        }

                        // A column option overrides the snake-cased field name; keys were
                        // lowercased by parseTagOptions, so primaryKey matches "primarykey".
                        val columnName = options["column"] ?: fieldName.toSnakeCase()
                        val pk = options.containsKey("primarykey") || columnName == "id"
                        // A pointer type is nullable unless the tag says "not null"; the type
                        // option, if present, replaces the Go type.
                        columns +=
                            DatabaseColumn(
                                name = columnName,
                                type = options["type"] ?: rawType.removePrefix("*"),
                                nullable = rawType.startsWith("*") && !options.containsKey("not null"),
                                defaultValue = options["default"],
                                primaryKey = pk
                            )
                        // Keeps primaryKeys free of repeats, e.g. a declared ID field alongside
                        // gorm.Model's id.
                        if (pk && columnName !in primaryKeys) {
                            primaryKeys += columnName
                        }

                        // Any column ending in _id also yields an inferred hint: "user_id" targets
                        // "user", which buildDiagram can resolve through the model name User.
                        if (columnName.endsWith("_id") && columnName != "id") {
                            edges +=
                                GoSchemaEdgeHint(
                                    fromTable = tableName,
                                    targetModelOrTable = columnName.removeSuffix("_id"),
                                    columns = listOf(columnName),
                                    file = filePath,
                                    line = field.startLine
                                )
                        }
                    }
                }

                // distinctBy keeps the first column with a given name, so gorm.Model's id wins
                // over a later field mapped to "id".
                tables +=
                    DatabaseTable(
                        id = tableName,
                        name = tableName,
                        columns = columns.distinctBy { it.name },
                        primaryKeys = primaryKeys,
                        sourceFile = filePath,
                        line = spec.startLine,
                        endLine = spec.endLine,
                        model = structName
                    )
            }
        }

        return tables to edges
    }

    /**
     * Ent schemas get a table per type embedding ent.Schema, with columns taken from its Fields
     * method and hints from its Edges method.
     */
    private fun collectEntTables(
        filePath: String,
        source: SourceText
    ): Pair<List<DatabaseTable>, List<GoSchemaEdgeHint>> {
        // Keyed by type name so the methods can be matched to their receiver later.
        val schemaSpecs = LinkedHashMap<String, SyntaxNode>()
        source.root().children.filter { it.type == "type_declaration" }.forEach { typeDecl ->
            typeDecl.children.filter { it.type == "type_spec" }.forEach { spec ->
                val typeName = spec.child("name")?.let(source::textOf) ?: return@forEach
                val structType = spec.child("type") ?: return@forEach
                if (structType.type != "struct_type") {
                    return@forEach
                }
                if (
                    structType.descendants().any {
                        it.type == "field_declaration" && source.textOf(it).trim() == "ent.Schema"
                    }
                ) {
                    schemaSpecs[typeName] = spec
                }
            }
        }

        if (schemaSpecs.isEmpty()) {
            return emptyList<DatabaseTable>() to emptyList()
        }

        val tables = mutableListOf<DatabaseTable>()
        val edges = mutableListOf<GoSchemaEdgeHint>()

        // Ent tables always start with an int id primary key; the name is derived, e.g. "Pet"
        // becomes "pets".
        schemaSpecs.forEach { (typeName, spec) ->
            val tableName = pluralize(typeName.toSnakeCase())
            val columns =
                mutableListOf(
                    DatabaseColumn(
                        name = "id",
                        type = "int",
                        nullable = false,
                        primaryKey = true
                    )
                )
            val primaryKeys = mutableListOf("id")

            // All top-level methods are scanned once per schema type and filtered by receiver, so
            // methods may appear anywhere in the file.
            source.root().children.filter { it.type == "method_declaration" }.forEach { method ->
                val receiverType =
                    method.child("receiver")
                        ?.descendants()
                        ?.firstOrNull { it.type == "type_identifier" }
                        ?.let(source::textOf)
                if (receiverType != typeName) {
                    return@forEach
                }

                val methodName = method.child("name")?.let(source::textOf) ?: return@forEach
                val body = method.child("body") ?: return@forEach

                // Methods other than Fields and Edges are ignored.
                when (methodName) {
                    "Fields" ->
                        body.descendants()
                            .filter { it.type == "call_expression" }
                            .forEach { call ->
                                val selector = call.child("function")?.let { function ->
                                    if (function.type == "selector_expression") function else null
                                } ?: return@forEach
                                // All nested call expressions are visited, but only calls whose
                                // function is field.X count, so chained modifiers such as
                                // .Optional() are skipped here; field.String("name") gives a
                                // column "name" of type "string".
                                if (selector.child("operand")?.let(source::textOf) != "field") {
                                    return@forEach
                                }

                                val fieldMethod = selector.child("field")?.let(source::textOf) ?: return@forEach
                                val firstArg =
                                    source.argumentsOf(call)
                                        .firstOrNull()
                                        ?.takeIf { it.type == "interpreted_string_literal" }
                                        ?.let(source::textOf)
                                        ?.removeSurrounding("\"")
                                        ?: return@forEach

                                // Nullability is read from the text of the last node in the
                                // leading call or selector run of chain(), falling back to the
                                // call's own text.
                                val chainText =
                                    call.chain()
                                        .takeWhile { it.type in setOf("call_expression", "selector_expression") }
                                        .lastOrNull()
                                        ?.let(source::textOf)
                                        ?: call.let(source::textOf)
                                val nullable =
                                    chainText.contains(".Optional()") ||
                                        chainText.contains(".Nillable()")

                                // An explicit "id" field replaces the default id column, while
                                // primaryKeys stays ["id"].
                                if (firstArg == "id") {
                                    columns.removeAll { it.name == "id" }
                                }
                                columns +=
                                    DatabaseColumn(
                                        name = firstArg,
                                        type = fieldMethod.lowercase(),
                                        nullable = nullable,
                                        primaryKey = firstArg == "id"
                                    )
                            }
                    "Edges" ->
                        body.descendants()
                            .filter { it.type == "call_expression" }
                            .forEach { call ->
                            val selector = call.child("function")?.let { function ->
                                if (function.type == "selector_expression") function else null
                            } ?: return@forEach
                            // Only edge.To and edge.From calls whose first argument is a
                            // double-quoted name are used.
                            if (selector.child("operand")?.let(source::textOf) != "edge") {
                                return@forEach
                            }

                            val relation = selector.child("field")?.let(source::textOf) ?: return@forEach
                            if (relation != "To" && relation != "From") {
                                return@forEach
                            }

                            val args = source.argumentsOf(call)
                            val edgeName =
                                args.getOrNull(0)
                                    ?.takeIf { it.type == "interpreted_string_literal" }
                                    ?.let(source::textOf)
                                    ?.removeSurrounding("\"")
                                    ?: return@forEach
                            // The second argument's text before the first dot names the target,
                            // e.g. Pet.Type gives "Pet"; the edge name becomes the hint's column.
                            val targetType =
                                args.getOrNull(1)
                                    ?.let(source::textOf)
                                    ?.substringBefore('.')
                                    ?: return@forEach

                            edges +=
                                GoSchemaEdgeHint(
                                    fromTable = tableName,
                                    targetModelOrTable = targetType,
                                    columns = listOf(edgeName),
                                    file = filePath,
                                    line = call.startLine
                                )
                        }
                }
            }

            tables +=
                DatabaseTable(
                    id = tableName,
                    name = tableName,
                    columns = columns.distinctBy { it.name },
                    primaryKeys = primaryKeys,
                    sourceFile = filePath,
                    line = spec.startLine,
                    endLine = spec.endLine,
                    model = typeName
                )
        }

        return tables to edges
    }

    /**
     * Excludes unnamed nodes such as parentheses and commas, and any missing nodes, so indexes
     * match argument positions.
     */
    private fun SourceText.argumentsOf(call: SyntaxNode): List<SyntaxNode> =
        call.child("arguments")?.children?.filter { it.isNamed && !it.isMissing }.orEmpty()

    /**
     * Returns the text between key:" and the next quote, e.g. "column:name;not null"; an absent
     * key, an empty value, or a missing closing quote yields null.
     */
    private fun String.extractGormTag(key: String): String? {
        val marker = "$key:\""
        val start = indexOf(marker)
        if (start < 0) {
            return null
        }
        val valueStart = start + marker.length
        val end = indexOf('"', valueStart)
        return if (end > valueStart) substring(valueStart, end) else null
    }

    /**
     * Splits on semicolons: "column:user_name;primaryKey;default:0" gives column=user_name,
     * primarykey=true, default=0. Keys are lowercased and values keep their case; a later
     * duplicate key overwrites an earlier one.
     */
    private fun String.parseTagOptions(): Map<String, String> {
        if (isBlank()) {
            return emptyMap()
        }
        val parsed = LinkedHashMap<String, String>()
        split(';').forEach { entry ->
            val trimmed = entry.trim()
            if (trimmed.isEmpty()) {
                return@forEach
            }
            val colon = trimmed.indexOf(':')
            if (colon > 0) {
                parsed[trimmed.substring(0, colon).trim().lowercase()] = trimmed.substring(colon + 1).trim()
            } else {
                parsed[trimmed.lowercase()] = "true"
            }
        }
        return parsed
    }

    /**
     * An underscore goes before an uppercase letter that follows a lowercase letter or starts a
     * new word: "UserID" gives "user_id" and "HTTPServer" gives "http_server"; an existing
     * underscore is not doubled.
     */
    fun String.toSnakeCase(): String = buildString {
        this@toSnakeCase.forEachIndexed { index, ch ->
            if (ch.isUpperCase()) {
                val prev = this@toSnakeCase.getOrNull(index - 1)
                val next = this@toSnakeCase.getOrNull(index + 1)
                if (index > 0 && prev != null && prev != '_' && (prev.isLowerCase() || next?.isLowerCase() == true)) {
                    append('_')
                }
                append(ch.lowercaseChar())
            } else {
                append(ch)
            }
        }
    }

    /**
     * English-style plural: "address" gives "addresses", "category" gives "categories", "day"
     * gives "days", and anything else just gets "s".
     */
    private fun pluralize(word: String): String =
        when {
            word.endsWith("s") || word.endsWith("x") || word.endsWith("ch") || word.endsWith("sh") ->
                "${word}es"
            word.endsWith("y") && word.length > 1 && word[word.length - 2] !in "aeiou" ->
                "${word.dropLast(1)}ies"
            else -> "${word}s"
        }

    private fun SyntaxNode.isImportSpec(): Boolean = type == "import_spec"

    /**
     * Strips double quotes or backticks, so both interpreted and raw import paths compare as plain
     * text.
     */
    private fun importPath(source: SourceText, node: SyntaxNode): String? =
        node.child("path")
            ?.let(source::textOf)
            ?.trim()
            ?.removeSurrounding("\"")
            ?.removeSurrounding("`")

}
