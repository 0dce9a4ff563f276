/*
 * Supplies the plain SQLAlchemy rules of the ReaderSupport contract. It picks the modules that
 * import from the sqlalchemy package, the names bound to declarative_base() calls, and the classes
 * that subclass DeclarativeBase or DeclarativeBaseNoMeta. Most name checks go through refersTo,
 * which asks the module whether a node resolves to a given name inside sqlalchemy.
 */
package app.schema

import com.altatix.diagram.schema.python.model.ClassHierarchy

/** Plain SQLAlchemy. */
internal class DefaultReaderSupport : ReaderSupport {
    override val framework: String = "SQLAlchemy"

    /**
     * A module counts when an import alias or search path is exactly "sqlalchemy" or starts with
     * "sqlalchemy.", so a name like "sqlalchemy_utils" does not match.
     */
    override fun modelFiles(files: List<PythonModule>): List<PythonModule> = files.filter { file ->
        (file.aliases.values + file.searchPaths).any { it == LIBRARY || it.startsWith("$LIBRARY.") }
    }

    // `Base = declarative_base()`
    override fun baseClassNames(files: List<PythonModule>): Set<String> = files.flatMap { file ->
        file.statements.mapNotNull { PythonNodeUtils.parseAssignment(file.tree, it) }
            .filter { it.value?.type == "call" && refersTo(file, it.value.childByFieldName("function"), "declarative_base") }
            .map { it.name }
    }.toSet()

    // `class Base(DeclarativeBase)`
    override fun baseClasses(hierarchy: ClassHierarchy): Set<ClassHierarchy.Entry> =
        hierarchy.entries().filter { entry ->
            entry.definition().bases.any { base -> BASE_CLASSES.any { refersTo(entry.file(), base, it) } }
        }.toSet()

    override fun refersTo(file: PythonModule, node: SyntaxNode?, name: String): Boolean =
        file.refersTo(node, LIBRARY, name)

    /**
     * Unlike refersTo, only the last segment of the resolved dotted name is compared, so the
     * package is not checked; a node that does not resolve gives null, which is never in names.
     */
    override fun refersToAny(file: PythonModule, node: SyntaxNode, names: Set<String>): Boolean =
        file.resolveDottedName(node)?.substringAfterLast('.') in names

    /**
     * Always null: this reader derives no table name from a class name.
     */
    override fun tableNameFor(className: String): String? = null

    override fun isTableCall(file: PythonModule, call: SyntaxNode): Boolean =
        refersTo(file, call.childByFieldName("function"), "Table")

    private companion object {
        const val LIBRARY = "sqlalchemy"
        val BASE_CLASSES = listOf("DeclarativeBase", "DeclarativeBaseNoMeta")
    }
}
