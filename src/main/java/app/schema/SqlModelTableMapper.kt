/*
 * Builds table descriptions from parsed Python modules for classes that inherit from sqlmodel's
 * SQLModel and are declared with a table=True keyword. read uses a class hierarchy to find those
 * classes. For each table it walks the class followed by its SQLModel ancestors, passing every
 * parsed assignment to toColumn, which turns it into a column plus any foreign-key reference, or
 * returns null to skip it. Because the walk starts at the table class and keeps the first name it
 * sees, a field redefined in the subclass hides the ancestor's version.
 */
package app.schema

import com.altatix.diagram.schema.python.model.ClassHierarchy
import com.altatix.diagram.schema.python.model.ModelColumn
import com.altatix.diagram.schema.python.model.ModelReference
import com.altatix.diagram.schema.python.model.ModelTable
import com.altatix.diagram.schema.python.model.ModelTarget

class SqlModelTableMapper : FrameworkMapper {
    override val framework: String = "SQLModel"

    override fun read(files: List<PythonModule>): List<ModelTable> {
        val hierarchy = ClassHierarchy(files)
        val sqlModelClasses = hierarchy.entries().filter { hierarchy.inheritsFrom(it) { file, node -> isSqlModelBase(file, node) } }
        // toColumn uses these names to skip attributes whose annotation is another SQLModel class.
        val sqlModelNames = sqlModelClasses.map { it.definition().className }.toSet()

        // A missing or unparseable table keyword gives null, so it excludes the class just as
        // table=False does.
        val tableClasses = sqlModelClasses.filter { classNode ->
            PythonNodeUtils.parseBoolean(classNode.definition().keywordArguments["table"]) == true
        }

        return tableClasses.map { tableClass ->
            // The table class itself first, then its SQLModel ancestors
            val chain = listOf(tableClass) + hierarchy.ancestors(tableClass)
                .filter { it in sqlModelClasses }

            // Insertion order keeps the table class's own columns first, followed by inherited
            // ones.
            val columns = LinkedHashMap<String, ModelColumn>()
            val references = mutableListOf<ModelReference>()
            var tableNameOverride: String? = null

            chain.forEach { classNode ->
                classNode.definition().body.forEach { assignment ->
                    val assignInfo = PythonNodeUtils.parseAssignment(classNode.file().tree, assignment) ?: return@forEach
                    // Only the table class's own __tablename__ counts, so one set on an ancestor
                    // is ignored.
                    if (assignInfo.name == "__tablename__" && classNode === tableClass) {
                        tableNameOverride = PythonNodeUtils.extractStringValue(classNode.file().tree, assignInfo.value)
                    }
                    // Dunder names, including __tablename__, never become columns, so this check
                    // must come after the override is read.
                    if (assignInfo.name.startsWith("__")) return@forEach
                    // The first definition wins, which lets a subclass field shadow an ancestor
                    // field of the same name.
                    if (columns.containsKey(assignInfo.name)) return@forEach
                    val column = toColumn(classNode.file(), assignInfo, sqlModelNames) ?: return@forEach
                    columns[column.first.name] = column.first
                    references.addAll(column.second)
                }
            }

            // Without an override the class name is lowercased, so a class HeroTeam maps to
            // "heroteam".
            val tableName = tableNameOverride ?: tableClass.definition().className.lowercase()
            ModelTable(
                framework = framework,
                name = tableName,
                model = tableClass.definition().className,
                columns = columns.values.toList(),
                references = references,
                file = tableClass.file().moduleName,
                line = tableClass.definition().startLine,
                endLine = tableClass.definition().endLine
            )
        }
    }

    private fun toColumn(
        file: PythonModule,
        assignment: PythonNodeUtils.AssignmentInfo,
        sqlModelNames: Set<String>,
    ): Pair<ModelColumn, List<ModelReference>>? {
        val tree = file.tree
        // An assignment without an annotation is never treated as a column.
        val annotation = assignment.annotation ?: return null
        val value = assignment.value
        val call = value?.takeIf { it.type == "call" }

        if (call != null) {
            val function = call.childByFieldName("function")
            // Relationship() attributes describe links, not stored columns.
            if (file.refersTo(function, "sqlmodel", "Relationship")) {
                return null
            }
        }

        // The returned flag later sets the nullable fallback when no explicit nullable keyword is
        // given.
        val (typeNode, optional) = PythonNodeUtils.unwrapType(tree, annotation)
        if (typeNode.type == "generic_type") {
            val ref = typeNode.children.firstOrNull { it.type == "identifier" }
            val typeName = ref?.let { file.nodeText(it) }
            if (typeName == "ClassVar") return null
        }
        // Any other generic annotation, such as list[str], and string forward references are
        // skipped.
        if (typeNode.type == "generic_type" || typeNode.type == "string") {
            return null
        }
        val typeNameFull = PythonNodeUtils.nodeToText(tree, typeNode)
        if (typeNameFull in sqlModelNames) return null

        // Keyword arguments are read only from a Field() call; any other assigned value still
        // supplies default text below.
        val isField = call?.let { file.refersTo(it.childByFieldName("function"), "sqlmodel", "Field") } == true
        val kwargs = if (isField) {
            PythonNodeUtils.getKeywordArguments(tree, call)
        } else {
            emptyMap()
        }

        val saColumn = kwargs["sa_column"]
        // sa_column is honoured only when it is a Column call from sqlmodel or sqlalchemy.
        val saColumnCall = saColumn?.takeIf { node ->
            node.type == "call" && libraryNames.any { library ->
                file.refersTo(node.childByFieldName("function"), library, "Column")
            }
        }
        val saKwargs = saColumnCall?.let { PythonNodeUtils.getKeywordArguments(tree, it) } ?: emptyMap()

        // Precedence is the Field keyword, then the Column keyword, then false.
        val primaryKey = PythonNodeUtils.parseBoolean(kwargs["primary_key"])
            ?: PythonNodeUtils.parseBoolean(saKwargs["primary_key"])
            ?: false

        // For example, an optional-marked id with primary_key=True and no nullable keyword comes
        // out as not nullable.
        val nullable = PythonNodeUtils.parseBoolean(kwargs["nullable"])
            ?: PythonNodeUtils.parseBoolean(saKwargs["nullable"])
            ?: (optional && !primaryKey)

        // With Field, only the default keyword is used; otherwise the whole assigned text is used,
        // so x: int = 5 gives "5".
        val defaultValue = if (isField) {
            kwargs["default"]?.let { file.nodeText(it) }
        } else {
            value?.let { file.nodeText(it) }
        }

        // An explicit foreign_key string wins; otherwise the first ForeignKey call among the
        // Column's positional arguments provides its first positional string.
        val foreignKey = PythonNodeUtils.extractStringValue(tree, kwargs["foreign_key"])
            ?: saColumnCall?.let { column ->
                val fkCall = PythonNodeUtils.getPositionalArguments(column).firstOrNull { arg ->
                    arg.type == "call" && libraryNames.any { library ->
                        file.refersTo(arg.childByFieldName("function"), library, "ForeignKey")
                    }
                }
                fkCall?.let { PythonNodeUtils.extractStringValue(tree, PythonNodeUtils.getPositionalArguments(it).firstOrNull()) }
            }

        // Each column yields at most one reference, recorded on the assignment's line.
        val references = foreignKey?.let {
            listOf(ModelReference(assignment.name, ModelTarget.parseTable(it), assignment.line))
        } ?: emptyList()

        return Pair(
            ModelColumn(
                name = assignment.name,
                type = typeNameFull,
                nullable = nullable,
                primaryKey = primaryKey,
                default = defaultValue
            ),
            references
        )
    }

    companion object {
        private val libraryNames = listOf("sqlmodel", "sqlalchemy")

        private fun isSqlModelBase(file: PythonModule, base: SyntaxNode): Boolean {
            return file.refersTo(base, "sqlmodel", "SQLModel")
        }
    }
}
