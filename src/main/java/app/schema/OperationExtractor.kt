/*
 * Turns a parsed Alembic migration body into a list of PythonMigrationOperation records, each with
 * a method name, target table, readable description and source line. buildOperations first maps
 * every `with op.batch_alter_table(...) as alias` name to its table. It then visits every call in
 * the body. buildOperationFromCall keeps only calls made on alembic.op or on such an alias. It
 * pads batch argument lists so they line up with op calls and resolves the table. buildOperation
 * renders a description chosen by method name, using helpers that unwrap `op.f(...)` and summarise
 * `Column(...)` arguments.
 */
package app.schema

import com.altatix.client.response.PythonMigrationOperation

internal object OperationExtractor {

    // Method names on `op` that are not reported as operations.
    private val ignoredFunctionNames = setOf(
        "get_context",          // Alembic context retrieval
        "get_bind",             // Database connection
        "f",                    // Quoted names
        "batch_alter_table",    // Handled through the alias map
        "inline_literal"        // Literal value for SQL
    )

    // Where the table name is passed, key - method, value - index of the argument in a call.
    private val tableArgPositions = mapOf(
        "create_table" to 0,
        "drop_table" to 0,
        "rename_table" to 0,
        "add_column" to 0,
        "drop_column" to 0,
        "alter_column" to 0,
        "create_index" to 1,
        "create_foreign_key" to 1,
        "create_unique_constraint" to 1,
        "create_primary_key" to 1,
        "create_check_constraint" to 1,
        "drop_constraint" to 1,
    )

    // Table name is usually passed as `table_name=` argument, in some cases there are
    // slightly different names:
    private val tableKeywordArgs = tableArgPositions.keys.associateWith { "table_name" } + mapOf(
        "rename_table" to "old_table_name",
        "create_foreign_key" to "source_table"
    )

    /**
     * The alias map must exist before the scan, because batch calls carry no table of their own.
     * Every call is visited, including nested ones such as `sa.Column(...)`. Those return null
     * from buildOperationFromCall and are dropped, so the result keeps the descendants' order.
     */
    fun buildOperations(module: PythonModule, body: SyntaxNode): List<PythonMigrationOperation> {
        val aliasToTable = buildAliasToTableMap(module, body)
        return body.descendants
            .filter { isCallNode(it) }
            .mapNotNull { buildOperationFromCall(module, aliasToTable, it) }
            .toList()
    }

    // In case the operations are on the same table we may reuse variable and migrate code becomes
    // <code>
    // with op.batch_alter_table("user", schema=None) as batch_op:
    //     batch_op.add_column(sa.Column('token_id', sa.Integer(), nullable=True))
    // </code>
    // So there is no direct table name and we need to map all variables passed to
    // `op.batch_alter_table` to their tables to handle the code further
    private fun buildAliasToTableMap(module: PythonModule, body: SyntaxNode): Map<String, String?> {
        // Values are nullable: an alias whose table argument yields no string value is still
        // recorded, so its calls are still recognised, but their table stays null.
        val aliasMap = HashMap<String, String?>()
        for (asPattern in body.descendants.filter { isAsPattern(it) }) {
            val call = asPattern.children.firstOrNull { it.type == "call" } ?: continue
            // Only the first positional argument is read as the table name. Aliases are keyed by
            // name across the whole body, so a later alias with the same name overwrites an
            // earlier one.
            if (PythonNodeUtils.getCalleeName(module.tree, call) == "batch_alter_table" &&
                isAlembicOpCall(module, call.child("function")?.child("object"))
            ) {
                // The alias is the first identifier found under the `alias` child.
                val alias = asPattern.child("alias")?.descendants?.firstOrNull { it.type == "identifier" }
                    ?: continue
                aliasMap[module.nodeText(alias)] = PythonNodeUtils.extractStringValue(
                    module.tree,
                    PythonNodeUtils.getPositionalArguments(call).firstOrNull()
                )
            }
        }
        return aliasMap
    }

    private fun isAsPattern(node: SyntaxNode): Boolean = node.type == "as_pattern"
    private fun isCallNode(node: SyntaxNode): Boolean = node.type == "call"

    private fun buildOperationFromCall(
        module: PythonModule,
        aliasToTable: Map<String, String?>,
        call: SyntaxNode
    ): PythonMigrationOperation? {
        // Only attribute-style calls such as `x.method(...)` qualify; plain function calls yield
        // no operation.
        val function = call.child("function") ?: return null
        val attribute = function.takeIf { it.type == "attribute" } ?: return null
        val methodName = module.nodeText(attribute.child("attribute") ?: return null)
        if (methodName in ignoredFunctionNames) return null
        val callObject = attribute.child("object")
        val objectName = callObject?.let { module.nodeText(it) }
        val rawPositionalArgs = PythonNodeUtils.getPositionalArguments(call)
        // Batch operations omit the table argument; a null placeholder at its position
        // keeps the argument indices the same as for `op.<method>(...)`.
        val positionalArgs: List<SyntaxNode?> = if (isAlembicOpCall(module, callObject)) {
            rawPositionalArgs
        } else if (callObject?.type == "identifier" && objectName != null && objectName in aliasToTable) {
            // For example, `batch_op.add_column(col)` has raw args [col] and position 0, so it
            // becomes [null, col], matching `op.add_column("user", col)`. A batch
            // `create_index("ix", ["a"])` has position 1 and becomes ["ix", null, ["a"]]. Methods
            // missing from tableArgPositions keep their raw arguments.
            val pos = tableArgPositions[methodName]
            if (pos == null) rawPositionalArgs
            else rawPositionalArgs.take(pos) + listOf(null) + rawPositionalArgs.drop(pos)
        } else {
            return null
        }
        // Reaching this branch with a non-op identifier means the call is on an alias, so the
        // table comes from the alias map. Otherwise it comes from the argument list.
        val tableName = if (callObject?.type == "identifier" && !isAlembicOpCall(module, callObject)) {
            objectName?.let { aliasToTable[it] }
        } else {
            val pos = tableArgPositions[methodName]
            if (pos != null) {
                // If the positional argument is absent, the keyword for that method is tried
                // instead, e.g. `old_table_name=` for rename_table.
                val arg = positionalArgs.getOrNull(pos)
                    ?: tableKeywordArgs[methodName]
                        ?.let { key -> PythonNodeUtils.getKeywordArguments(module.tree, call)[key] }
                PythonNodeUtils.extractStringValue(module.tree, arg)
            } else {
                null
            }
        }
        return buildOperation(module, call, methodName, tableName, positionalArgs)
    }

    /**
     * Only these alter_column keywords are reported; each is prefixed with its label.
     */
    private val alterColumnLabels = linkedMapOf(
        "nullable" to "nullable →",
        "type_" to "type →",
        "new_column_name" to "renamed to",
        "server_default" to "default →",
        "comment" to "comment →",
    )

    private fun buildOperation(
        module: PythonModule,
        call: SyntaxNode,
        methodName: String,
        tableName: String?,
        positionalArgs: List<SyntaxNode?>,
    ): PythonMigrationOperation {
        val tree = module.tree
        val keyword = PythonNodeUtils.getKeywordArguments(tree, call)
        // An unresolved table is shown as "?" in descriptions, while the returned record keeps the
        // null.
        val table = tableName ?: "?"
        fun sqlArg(index: Int, name: String): String? {
            // Positional arguments win over keywords. A string literal, also one wrapped in
            // `op.f(...)`, is shown unquoted; anything else, such as a variable, is shown as its
            // source text.
            val node = positionalArgs.getOrNull(index) ?: keyword[name] ?: return null
            val literal = PythonNodeUtils.extractStringValue(tree, unwrapFunctionArg(module, node))
            return literal ?: module.nodeText(node)
        }

        fun sqlArgList(index: Int, name: String): List<String> {
            val node = positionalArgs.getOrNull(index) ?: keyword[name]
            // Only children that yield a string value are kept, so non-literal entries are
            // dropped. A missing argument gives an empty list.
            return node?.children
                ?.mapNotNull { PythonNodeUtils.extractStringValue(tree, it) }
                .orEmpty()
        }

        // For create_table, index 0 is the table, so only the later `Column(...)` calls are
        // listed. `op.create_table("user", sa.Column("id", sa.Integer()))` gives "Creates table
        // user: id (sa.Integer())".
        val description = when (methodName) {
            "create_table" -> "Creates table $table" +
                positionalArgs.drop(1).filterNotNull()
                    .filter { it.type == "call" && PythonNodeUtils.getCalleeName(tree, it) == "Column" }
                    .map { describeArgument(module, it) }
                    .let { if (it.isEmpty()) "" else ": ${it.joinToString()}" }
            "drop_table" -> "Drops table $table"
            "add_column" -> {
                // Index 1 is the column for both op and batch calls, thanks to the null padding.
                val argument = positionalArgs.getOrNull(1)
                if (argument != null && argument.type == "call") {
                    "Adds column $table.${describeArgument(module, argument)}"
                } else {
                    "Adds a column to $table"
                }
            }
            "alter_column" -> {
                // Values are shown as a string value or as source text, so `nullable=False`
                // becomes "nullable → False".
                val changes = keyword
                    .filterKeys { it in alterColumnLabels }
                    .map { (key, node) ->
                        val rendered = PythonNodeUtils.extractStringValue(tree, node)
                            ?: PythonNodeUtils.nodeToText(tree, node)
                        "${alterColumnLabels.getValue(key)} $rendered"
                    }
                "Alters column $table.${sqlArg(1, "column_name")}" +
                    if (changes.isEmpty()) "" else ": ${changes.joinToString()}"
            }
            "drop_column" -> "Drops column $table.${sqlArg(1, "column_name")}"
            "rename_table" -> "Renames table $table to ${sqlArg(1, "new_table_name")}"
            "create_index" -> {
                // A missing or unparsed `unique` keyword counts as not unique.
                val unique = PythonNodeUtils.parseBoolean(keyword["unique"]) == true
                "Creates ${if (unique) "unique " else ""}index ${sqlArg(0, "index_name")} on $table (${sqlArgList(2, "columns").joinToString()})"
            }
            "drop_index" -> {
                // drop_index is absent from tableArgPositions, so its table is read only from the
                // `table_name` keyword.
                val index = sqlArg(0, "index_name")
                val onTable = PythonNodeUtils.extractStringValue(tree, keyword["table_name"])
                "Drops index $index${if (onTable != null) " on $onTable" else ""}"
            }
            "create_foreign_key" -> "Adds foreign key ${sqlArg(0, "constraint_name")}: $table " +
                "(${sqlArgList(3, "local_cols").joinToString()}) → ${sqlArg(2, "referent_table")} " +
                "(${sqlArgList(4, "remote_cols").joinToString()})"
            "create_unique_constraint" -> "Adds unique constraint ${sqlArg(0, "constraint_name")} on $table " +
                "(${sqlArgList(2, "columns").joinToString()})"
            "create_primary_key" -> "Adds primary key ${sqlArg(0, "constraint_name")} on $table " +
                "(${sqlArgList(2, "columns").joinToString()})"
            "create_check_constraint" -> "Adds check constraint ${sqlArg(0, "constraint_name")} on $table"
            "drop_constraint" -> {
                // With `type_="foreignkey"` the text reads "Drops foreignkey constraint fk on
                // user".
                val type = PythonNodeUtils.extractStringValue(tree, keyword["type_"])
                val kind = if (type != null) "$type " else ""
                "Drops ${kind}constraint ${sqlArg(0, "constraint_name")} on $table"
            }
            "bulk_insert" -> {
                // The first argument is a table object, so its identifier name or source text is
                // shown. Without it the resolved table, or "?", is used.
                val firstArg = positionalArgs.getOrNull(0)
                val tableTxt = firstArg?.let {
                    PythonNodeUtils.getIdentifierName(tree, it) ?: module.nodeText(it)
                } ?: table
                "Inserts rows into $tableTxt"
            }
            "execute" -> "Runs SQL written in the migration"
            else -> "Calls op.$methodName" + if (tableName != null) " on $tableName" else ""
        }
        // bulk_insert records no target table, even when one was resolved through an alias.
        val targetTable = if (methodName == "bulk_insert") null else tableName
        return PythonMigrationOperation(
            methodName = methodName,
            tableName = targetTable,
            description = description,
            line = call.line,
        )
    }

    private fun unwrapFunctionArg(module: PythonModule, node: SyntaxNode): SyntaxNode {
        // `op.f("ix_name")` becomes its "ix_name" argument node. An `f` call with no arguments is
        // returned unchanged.
        if (node.type == "call" &&
            PythonNodeUtils.getCalleeName(module.tree, node) == "f" &&
            isAlembicOpCall(module, node.child("function")?.child("object"))
        ) {
            return PythonNodeUtils.getPositionalArguments(node).firstOrNull() ?: node
        }
        return node
    }

    private fun isAlembicOpCall(module: PythonModule, callObject: SyntaxNode?): Boolean =
        callObject != null && module.resolveDottedName(callObject) == "alembic.op"

    private fun describeArgument(module: PythonModule, call: SyntaxNode): String {
        val tree = module.tree
        val positional = PythonNodeUtils.getPositionalArguments(call)
        // The column name must be the first positional argument; otherwise it shows as "?".
        val name = PythonNodeUtils.extractStringValue(tree, positional.firstOrNull()) ?: "?"
        // The type is the first later positional argument that is neither a string nor a
        // ForeignKey call, shown as source text.
        val type = positional.drop(1)
            .firstOrNull { it.type != "string" && PythonNodeUtils.getCalleeName(tree, it) != "ForeignKey" }
            ?.let { PythonNodeUtils.nodeToText(tree, it) }
        // `sa.Column("user_id", sa.Integer(), sa.ForeignKey("user.id"))` gives "user_id
        // (sa.Integer() → user.id)".
        val foreignTable = positional
            .firstOrNull { it.type == "call" && PythonNodeUtils.getCalleeName(tree, it) == "ForeignKey" }
            ?.let { fk ->
                val ref = PythonNodeUtils.getPositionalArguments(fk).firstOrNull()
                ref?.let { PythonNodeUtils.extractStringValue(tree, it) ?: module.nodeText(it) }
            }
            ?.let { "→ $it" }
        val details = listOfNotNull(type, foreignTable).joinToString(" ")
        // With neither a type nor a foreign key, only the name is returned.
        return if (details.isEmpty()) name else "$name ($details)"
    }
}
