/*
 * Turns parsed Python modules into table descriptions for declarative SQLAlchemy-style models and
 * for module-level table calls. `read` finds the classes that descend from a recognised base, then
 * `analyzeClass` reads their dunder settings. It then picks which classes own a table, gathers
 * each table's columns from the class and its non-table ancestors, and folds table-less subclasses
 * into the nearest ancestor table. Column extraction is shared by class bodies and module tables
 * through `collectColumns`, `columnFromCall` and `columnFromAnnotation`.
 */
package com.altatix.diagram.schema.python.model

import app.schema.DefaultReaderSupport
import app.schema.FrameworkMapper
import app.schema.PythonNodeUtils as PythonSyntax
import app.schema.ReaderSupport
import app.schema.PythonModule as PythonFile
import app.schema.SyntaxNode

/**
 * Framework-specific checks such as which files hold models, what counts as a base class and how
 * names resolve to imports are all delegated to `support`.
 */
internal class SqlAlchemyReader(
    private val support: ReaderSupport = DefaultReaderSupport(),
) : FrameworkMapper {
    override val framework: String = support.framework

    override fun read(files: List<PythonFile>): List<ModelTable> {
        val modelFiles = support.modelFiles(files)
        val hierarchy = ClassHierarchy(modelFiles)
        val baseNames = support.baseClassNames(modelFiles)
        val baseClasses = support.baseClasses(hierarchy)

        // A base expression is a root when it resolves to a known base class, or else names one.
        fun isRoot(file: PythonFile, node: SyntaxNode): Boolean {
            val resolved = hierarchy.resolve(file, node)
            if (resolved != null) return resolved in baseClasses
            return support.refersToAny(file, node, baseNames)
        }

        // Only classes that reach a root somewhere in their ancestry are considered; the base
        // classes themselves never become tables.
        val candidates = hierarchy.entries()
            .filter { it !in baseClasses }
            .filter { hierarchy.inheritsFrom(it, ::isRoot) }
        val candidateSet = candidates.toSet()

        val infoByEntry = candidates.associateWith { entry -> analyzeClass(entry) }
        // Simple class names of every candidate; an annotation-only `Mapped[X]` whose `X` is one
        // of these is treated as a link to another model, not as a column.
        val inheritedNames = candidates.map { it.definition().name() }.toSet()

        // An explicit name wins; otherwise a non-abstract class gets a table unless it extends
        // another table without declaring its own primary key.
        val tableNames = candidates.associateWith { entry ->
            val info = infoByEntry.getValue(entry)
            // For example, `__tablename__ = "users"` yields "users". A non-literal value sets
            // `hasDynamicName`, and the class name is used. Otherwise a derived name is kept only
            // for a non-abstract class that has no non-abstract candidate ancestor or declares its
            // own primary-key column.
            info.tableName
                ?: entry.definition().name().takeIf { info.hasDynamicName }
                ?: (support.tableNameFor(entry.definition().name()) ?: resolveTableName(hierarchy, entry))?.takeIf {
                    !info.isAbstract && (
                        hierarchy.ancestors(entry).none { it in candidateSet && !infoByEntry.getValue(it).isAbstract } ||
                            collectColumns(listOf(entry), inheritedNames).first.any { it.primaryKey }
                        )
                }
        }

        // Abstract classes are excluded even when they set an explicit `__tablename__`.
        val roots = candidates.filter { tableNames[it] != null && !infoByEntry.getValue(it).isAbstract }.toSet()
        val models = roots.associateWith { root ->
            val info = infoByEntry.getValue(root)
            // The root comes first, so its own definitions shadow same-named attributes in mixins
            // or abstract ancestors; ancestors that own a table are left to their own model.
            val (columns, refs) = collectColumns(
                listOf(root) + hierarchy.ancestors(root).filter { it !in roots && it !in baseClasses },
                inheritedNames,
            )
            ModelTable(
                framework,
                tableNames.getValue(root)!!,
                root.definition().name(),
                columns,
                refs + info.references,
                root.file().moduleName,
                root.definition().startLine,
                root.definition().endLine,
            )
        }.toMutableMap()

        // Classes without a table of their own add their columns to the nearest ancestor table.
        for (candidate in candidates) {
            if (candidate in roots) continue
            val info = infoByEntry.getValue(candidate)
            if (info.isAbstract) continue

            // Only the first table-owning ancestor receives the columns; a non-abstract candidate
            // with no such ancestor contributes nothing.
            val matchedRoot = hierarchy.ancestors(candidate).firstOrNull { it in roots }
            if (matchedRoot != null) {
                val parentModel = models.getValue(matchedRoot)
                val (newColumns, newReferences) = collectColumns(listOf(candidate), inheritedNames)
                // Parent columns come first; duplicates are dropped by name.
                val mergedColumns = (parentModel.columns + newColumns).distinctBy { it.name }
                val mergedRefs = parentModel.references + newReferences
                models[matchedRoot] = parentModel.copy(
                    columns = mergedColumns,
                    references = mergedRefs,
                )
            }
        }

        // Module-level table calls are appended after the class-based tables, with no merging or
        // de-duplication between the two.
        return models.values.toList() + modelFiles.flatMap(::readModuleTables)
    }

    /**
     * Reads only assignments directly in the class body, so a later assignment to the same dunder
     * name overwrites an earlier one.
     */
    private fun analyzeClass(entry: ClassHierarchy.Entry): TableInfo {
        val file = entry.file()
        var tableName: String? = null
        var hasDynamicName = false
        var isAbstract = false
        val references = mutableListOf<ModelReference>()
        entry.definition().body().forEach { node ->
            val assignment = PythonSyntax.parseAssignment(file.tree(), node) ?: return@forEach
            when (assignment.name) {
                "__tablename__" -> {
                    tableName = PythonSyntax.extractStringValue(file.tree(), assignment.value)
                    // A `__tablename__` set to `None` or left without a value is neither a name
                    // nor dynamic.
                    hasDynamicName = tableName == null && assignment.value != null && assignment.value.type() != "none"
                }
                "__table_args__" -> assignment.value?.descendants()
                    ?.filter { it.type() == "call" && support.refersTo(file, it.childByFieldName("function"), "ForeignKeyConstraint") }
                    ?.forEach { call ->
                        val args = PythonSyntax.getPositionalArguments(call)
                        val sources = args.getOrNull(0).stringArgs(file)
                        val targets = args.getOrNull(1).stringArgs(file)
                        // `zip` pairs source and target columns by position and stops at the
                        // shorter list, so unmatched extras are ignored.
                        sources.zip(targets).forEach { (source, target) ->
                            references += ModelReference(source, ModelTarget.parseTable(target), call.startLine())
                        }
                    }
                "__abstract__" -> isAbstract = PythonSyntax.parseBoolean(assignment.value) == true
            }
        }
        // References found here are added to the class's model only when the class is itself a
        // table root.
        return TableInfo(tableName, hasDynamicName, isAbstract, references)
    }

    // Uses a `__tablename__` method of the class or an ancestor; the class name is lowercased
    // when every return of that method is `<...>.__name__.lower()`.
    private fun resolveTableName(hierarchy: ClassHierarchy, entry: ClassHierarchy.Entry): String? {
        val chain = listOf(entry) + hierarchy.ancestors(entry)
        val (klass, method) = chain.firstNotNullOfOrNull { klass ->
            klass.findTableNameMethod()?.let { klass to it }
        } ?: return null
        val returns = method.descendants()
            .filter { it.type() == "return_statement" }
            .map { it.firstChild() }
            .toList()
        // For a class `UserAccount` whose found method returns only `cls.__name__.lower()`, the
        // result is "useraccount". A method with no returns, or with any other return, yields
        // "UserAccount".
        return entry.definition().name().lowercase().takeIf {
            returns.isNotEmpty() && returns.all { it != null && klass.file().isLowerDunderName(it) }
        } ?: entry.definition().name()
    }

    /**
     * A method wrapped in decorators is found by unwrapping its `decorated_definition` node; the
     * first matching definition in body order wins.
     */
    private fun ClassHierarchy.Entry.findTableNameMethod(): SyntaxNode? = definition().body().firstNotNullOfOrNull { child ->
        val definition = if (child.type() == "decorated_definition") child.childByFieldName("definition") else child
        definition
            ?.takeIf { it.type() == "function_definition" }
            ?.takeIf { it.childByFieldName("name")?.let(file()::nodeText) == "__tablename__" }
    }

    /**
     * Matches a zero-argument `.lower()` call whose receiver is an attribute named `__name__`,
     * such as `cls.__name__.lower()`.
     */
    private fun PythonFile.isLowerDunderName(node: SyntaxNode): Boolean =
        node.type() == "call" &&
            PythonSyntax.getCalleeName(tree(), node) == "lower" &&
            PythonSyntax.getPositionalArguments(node).isEmpty() &&
            node.childByFieldName("function")?.childByFieldName("object")?.let {
                it.type() == "attribute" && PythonSyntax.getIdentifierName(tree(), it) == "__name__"
            } == true

    /**
     * Classes are scanned in list order, and each attribute name is claimed on first sight, even
     * by an assignment that yields no column. A subclass attribute therefore hides any ancestor
     * attribute of the same name.
     */
    private fun collectColumns(
        nodes: List<ClassHierarchy.Entry>,
        inheritedNames: Set<String>,
    ): Pair<List<ModelColumn>, List<ModelReference>> {
        val columns = linkedMapOf<String, ModelColumn>()
        val references = mutableListOf<ModelReference>()
        val visited = hashSetOf<String>()

        nodes.forEach { classNode ->
            val file = classNode.file()
            classNode.definition().body().forEach { statement ->
                val assignment = PythonSyntax.parseAssignment(file.tree(), statement) ?: return@forEach
                if (assignment.name.startsWith("__") || !visited.add(assignment.name)) return@forEach
                val field = when {
                    assignment.value?.type() == "call" &&
                        COLUMN_FUNCTIONS.any { support.refersTo(file, assignment.value.childByFieldName("function"), it) } ->
                        columnFromCall(file, assignment.name, assignment.annotation, assignment.value)

                    assignment.value == null && assignment.annotation != null ->
                        columnFromAnnotation(file, assignment.name, assignment.annotation, inheritedNames)

                    else -> null
                } ?: return@forEach
                // Keyed by column name, which can differ from the attribute name. For `user_id =
                // Column("uid", ...)` the key is "uid", and a second column with that name is
                // dropped together with its references.
                if (field.first.name !in columns) {
                    columns[field.first.name] = field.first
                    references += field.second
                }
            }
        }
        return columns.values.toList() to references
    }

    private fun columnFromAnnotation(
        file: PythonFile,
        name: String,
        annotation: SyntaxNode,
        inheritedNames: Set<String>,
    ): Pair<ModelColumn, List<ModelReference>>? {
        // A wrapping `type` node is stepped over so the check sees the `Mapped[...]` subscript
        // itself.
        val node = annotation.firstChild()?.takeIf { annotation.type() == "type" } ?: annotation
        if (node.type() != "generic_type") return null
        val generic = node.children().firstOrNull { it.type() == "identifier" }?.let(file::nodeText)
        if (generic != "Mapped") return null

        val (type, nullable) = PythonSyntax.unwrapType(file.tree(), annotation)
        // Nested generics such as collections and string forward references are skipped, since
        // they cannot be read as a single column type.
        if (type.type() == "generic_type" || type.type() == "string") return null

        val typeName = PythonSyntax.nodeToText(file.tree(), type)
        // Annotation-derived columns are never primary keys and carry no references or default.
        if (typeName in inheritedNames) return null
        return ModelColumn(name, typeName, nullable, false) to emptyList()
    }

    private fun columnFromCall(
        file: PythonFile,
        statementName: String?,
        annotation: SyntaxNode?,
        node: SyntaxNode,
    ): Pair<ModelColumn, List<ModelReference>>? {
        val tree = file.tree()
        val args = PythonSyntax.getPositionalArguments(node)
        val keywords = PythonSyntax.getKeywordArguments(tree, node)
        // The column name comes from a leading string argument, then the `name` keyword, then the
        // attribute name. Module-table columns pass no attribute name, so an unnamed one yields
        // null and is dropped.
        val name = PythonSyntax.extractStringValue(tree, args.firstOrNull())
            ?: PythonSyntax.extractStringValue(tree, keywords["name"])
            ?: statementName ?: return null
        // For `Column("uid", String(50), ForeignKey("users.id"))`, the string is skipped and
        // `String(50)` becomes the type. The `ForeignKey` call is excluded by
        // `CONSTRAINT_FUNCTIONS`.
        val typeNode = keywords["type_"]
            ?: args.firstOrNull { it.type() != "string" && (it.type() != "call" || CONSTRAINT_FUNCTIONS.none { fn -> support.refersTo(file, it.childByFieldName("function"), fn) }) }
        val annotationType = annotation?.let { PythonSyntax.unwrapType(tree, it) }
        val primaryKey = PythonSyntax.parseBoolean(keywords["primary_key"]) == true
        // An explicit `nullable` keyword wins, then a primary key forces false, then the
        // annotation's optionality. The fallback is true.
        val nullable = PythonSyntax.parseBoolean(keywords["nullable"]) ?: if (primaryKey) false else annotationType?.second ?: true
        val typeText = typeNode?.let { PythonSyntax.nodeToText(tree, it) }
            ?: annotationType?.first?.let { PythonSyntax.nodeToText(tree, it) } ?: "?"
        // The default is kept as raw source text, with `default` preferred over `server_default`.
        val defaultNode = keywords["default"] ?: keywords["server_default"]
        // Each positional `ForeignKey` call gives one reference from this column to the target in
        // its first argument; a call without arguments is skipped.
        val references = args.filter { it.type() == "call" && support.refersTo(file, it.childByFieldName("function"), "ForeignKey") }
            .mapNotNull { call -> PythonSyntax.getPositionalArguments(call).firstOrNull()?.let {
                ModelReference(name, resolveTarget(file, it), call.startLine())
            } }
        return ModelColumn(
            name,
            typeText,
            nullable,
            primaryKey,
            defaultNode?.let(file::nodeText),
        ) to references
    }

    /**
     * `"users.id"` is parsed as a table target, and `User.id` becomes a class target named `User`.
     * Anything else keeps its source text as an unknown target.
     */
    private fun resolveTarget(file: PythonFile, node: SyntaxNode): ModelTarget {
        PythonSyntax.extractStringValue(file.tree(), node)?.let { return ModelTarget.parseTable(it) }
        if (node.type() == "attribute") {
            node.childByFieldName("object")?.let { object_ ->
                PythonSyntax.getIdentifierName(file.tree(), object_)?.let { return ModelTarget.Class(it) }
            }
        }
        return ModelTarget.Unknown(file.nodeText(node))
    }

    /**
     * Walks every node in the module, so table calls nested inside functions or classes are
     * collected too; a call without a leading string name is skipped.
     */
    private fun readModuleTables(file: PythonFile): List<ModelTable> {
        return file.tree().rootNode().descendants()
            .filter { it.type() == "call" && support.isTableCall(file, it) }
            .mapNotNull { table ->
                val name = PythonSyntax.extractStringValue(file.tree(), PythonSyntax.getPositionalArguments(table).firstOrNull())
                    ?: return@mapNotNull null
                // Only positional calls to `Column` count here, not `mapped_column`.
                val columns = PythonSyntax.getPositionalArguments(table)
                    .filter { it.type() == "call" && support.refersTo(file, it.childByFieldName("function"), "Column") }
                    .mapNotNull { columnFromCall(file, null, null, it) }
                ModelTable(
                    framework,
                    name,
                    null,
                    columns.map { it.first },
                    columns.flatMap { it.second },
                    file.moduleName,
                    table.startLine(),
                    table.endLine(),
                )
            }.toList()
    }

    /**
     * Collects the string value of each child node that has one; a missing argument gives an empty
     * list.
     */
    private fun SyntaxNode?.stringArgs(file: PythonFile): List<String> =
        this?.children()?.mapNotNull { PythonSyntax.extractStringValue(file.tree(), it) } ?: emptyList()

    private companion object {
        // Calls that `collectColumns` treats as column definitions when they are the assigned
        // value.
        private val COLUMN_FUNCTIONS = listOf("Column", "mapped_column")
        // Positional call arguments that are never taken as a column's type.
        private val CONSTRAINT_FUNCTIONS = listOf("ForeignKey", "Sequence", "Identity", "Computed", "FetchedValue", "DefaultClause")
    }

    /**
     * Per-class settings read from dunder assignments by `analyzeClass`.
     */
    private class TableInfo(
        val tableName: String?,
        val hasDynamicName: Boolean,
        val isAbstract: Boolean,
        val references: List<ModelReference>,
    )
}
