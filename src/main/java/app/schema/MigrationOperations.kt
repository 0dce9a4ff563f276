/*
 * Builds one operation record for each call expression listed directly under an operations node.
 * For each call, the callee name selects how the record is described. Arguments are looked up by
 * keyword first and by position second. The target model comes from `name` or `model_name` and is
 * lowercased, and a sentence is composed for the operation. For `CreateModel`, each field tuple is
 * summarized with its type and related model.
 */
package app.schema

import com.altatix.client.response.PythonMigrationOperation

/** Turns Django migration operation calls into [PythonMigrationOperation]s. */
object MigrationOperations {

    /** Operations whose model is given by `name` rather than `model_name`. */
    private val namedOperations = setOf(
        "CreateModel", "DeleteModel", "AlterModelTable", "AlterModelTableComment",
        "AlterUniqueTogether", "AlterIndexTogether", "AlterOrderWithRespectTo",
        "AlterModelOptions", "AlterModelManagers",
    )

    /** Operations reported without a target model. */
    private val noTargetOperations = setOf(
        "RunPython", "RunSQL", "SeparateDatabaseAndState", "RenameModel",
    )

    /** Field types whose first positional argument is the related model when `to` is absent. */
    private val relationFieldTypes = setOf("ForeignKey", "OneToOneField", "ManyToManyField")

    /**
     * Extracts the call operations directly under the node.
     */
    fun extractOperations(module: PythonModule, expression: SyntaxNode): List<PythonMigrationOperation> {
        // Children that are not calls are skipped, and so are calls whose callee name cannot be
        // resolved.
        return expression.children.filter { it.nodeType == "call" }.mapNotNull { call ->
            val name = PythonNodeUtils.getCalleeName(module.tree, call) ?: return@mapNotNull null
            val (target, description) = describeOperation(module, call, name)
            PythonMigrationOperation(
                name,
                target,
                description,
                call.line,
            )
        }
    }

    private fun describeOperation(module: PythonModule, call: SyntaxNode, operationName: String): Pair<String?, String> {
        val tree = module.tree
        val positional = PythonNodeUtils.getPositionalArguments(call)
        val keywords = PythonNodeUtils.getKeywordArguments(tree, call)
        fun argument(position: Int, name: String) = findArgument(keywords, positional, tree, module, position, name)

        // Only the target is lowercased. For CreateModel(name='Book') the target is "book", but
        // the description uses argument(0, "name") as written, giving "Creates model Book".
        val modelName = (if (operationName in namedOperations) argument(0, "name") else argument(0, "model_name"))
            ?.lowercase()
        // "?" appears only in descriptions, and the reported target stays null when no model name
        // is found.
        val model = modelName ?: "?"

        val description = when (operationName) {
            "CreateModel" -> {
                // Only tuple children of the fields list are read, such as ('title',
                // models.CharField(...)).
                val fields = argumentNode(keywords, positional, 1, "fields")
                    ?.children?.filter { it.nodeType == "tuple" }
                    ?.mapNotNull { describeField(module, it) }
                    .orEmpty()
                "Creates model ${argument(0, "name")}" + if (fields.isEmpty()) "" else ": ${fields.joinToString()}"
            }
            "DeleteModel" -> "Deletes model ${argument(0, "name")}"
            "RenameModel" -> "Renames model ${argument(0, "old_name")} to ${argument(1, "new_name")}"
            "AlterModelTable" -> "Moves model $model to table ${argument(1, "table")}"
            "AlterModelOptions" -> "Changes the options of model $model"
            "AlterModelManagers" -> "Changes the managers of model $model"
            "AlterUniqueTogether" -> "Changes which fields of $model are unique together"
            "AlterIndexTogether" -> "Changes which fields of $model are indexed together"
            "AddField" -> {
                val field = argumentNode(keywords, positional, 2, "field")
                // The suffix is empty when no field argument is present.
                val suffix = field?.let { " (${PythonNodeUtils.formatExpression(tree, it)})" }.orEmpty()
                "Adds field $model.${argument(1, "name")}$suffix"
            }
            "RemoveField" -> "Removes field $model.${argument(1, "name")}"
            "AlterField" -> {
                val field = argumentNode(keywords, positional, 2, "field")
                    ?.let { " to ${PythonNodeUtils.formatExpression(tree, it)}" }.orEmpty()
                "Alters field $model.${argument(1, "name")}$field"
            }
            "RenameField" -> "Renames field $model.${argument(1, "old_name")} to ${argument(2, "new_name")}"
            "AddIndex" -> {
                // A name is shown only when the index argument is a call with a string `name`
                // keyword. Otherwise the text reads "Adds index on book".
                val index = argumentNode(keywords, positional, 1, "index")
                    ?.takeIf { it.nodeType == "call" }
                    ?.let { PythonNodeUtils.extractStringValue(tree, PythonNodeUtils.getKeywordArguments(tree, it)["name"]) }
                "Adds index ${index?.let { "$it " }.orEmpty()}on $model"
            }
            "RemoveIndex" -> "Removes index ${argument(1, "name")} from $model"
            "AddConstraint" -> "Adds a constraint to $model"
            "RemoveConstraint" -> "Removes constraint ${argument(1, "name")} from $model"
            "RunPython" -> {
                val code = argumentNode(keywords, positional, 0, "code")
                // Prefers the identifier name and falls back to the raw source text of the
                // argument.
                val target = code?.let { PythonNodeUtils.getIdentifierName(tree, it) ?: module.nodeText(it) }
                "Runs Python" + if (target == null) "" else ": $target"
            }
            "RunSQL" -> "Runs SQL written in the migration"
            "SeparateDatabaseAndState" -> "Changes the database and Django's state separately"
            else -> operationName + if (modelName == null) "" else " on $modelName"
        }
        // Operations in noTargetOperations report a null target even when a model name was found.
        return Pair(modelName.takeUnless { operationName in noTargetOperations }, description)
    }

    private fun describeField(module: PythonModule, field: SyntaxNode): String? {
        val tree = module.tree
        // Drops nodes flagged isKeyword, so indices 0 and 1 are taken to be the field name and its
        // value.
        val elements = field.children.filterNot { it.isKeyword }
        val name = PythonNodeUtils.extractStringValue(tree, elements.getOrNull(0)) ?: return null
        val call = elements.getOrNull(1) ?: return name
        if (call.nodeType != "call") return name

        val type = PythonNodeUtils.getCalleeName(tree, call) ?: return name
        // The `to` keyword wins. Otherwise, only relation types use their first positional
        // argument, e.g. ('author', ForeignKey('Author')) gives "author (ForeignKey → Author)".
        val target = PythonNodeUtils.getKeywordArguments(tree, call)["to"]
            ?: if (type in relationFieldTypes) PythonNodeUtils.getPositionalArguments(call).firstOrNull() else null
        val relation = target
            ?.let {
                // Tries a string literal, then an identifier name, then the raw source text.
                PythonNodeUtils.extractStringValue(tree, it)
                    ?: PythonNodeUtils.getIdentifierName(tree, it)
                    ?: module.nodeText(it)
            }
            ?.let { " → $it" }
            .orEmpty()
        return "$name ($type$relation)"
    }

    /** The argument node — keyword first, then the positional at [position]. */
    private fun argumentNode(
        keywords: Map<String, SyntaxNode>,
        positional: List<SyntaxNode>,
        position: Int,
        name: String,
    ): SyntaxNode? = keywords[name] ?: positional.getOrNull(position)

    /** The argument as text: its string value, else the node's source text. */
    private fun findArgument(
        keywords: Map<String, SyntaxNode>,
        positional: List<SyntaxNode>,
        tree: SourceText,
        module: PythonModule,
        position: Int,
        name: String,
    ): String? {
        // When an argument is given both by keyword and by position, the keyword value is used.
        val node = argumentNode(keywords, positional, position, name) ?: return null
        // String literals are returned as their value, while other expressions, such as variable
        // references, are returned as source text.
        return PythonNodeUtils.extractStringValue(tree, node) ?: module.nodeText(node)
    }
}
