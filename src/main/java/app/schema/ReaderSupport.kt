package app.schema

import com.altatix.diagram.schema.python.model.ClassHierarchy

/** What a SQLAlchemy-style model reader needs to know of the library its models are built on. */
internal interface ReaderSupport {
    val framework: String

    /** The files that may declare models. */
    fun modelFiles(files: List<PythonModule>): List<PythonModule>

    /** Names bound at module level to a generated declarative base. */
    fun baseClassNames(files: List<PythonModule>): Set<String>

    /** The classes that are declarative bases themselves. */
    fun baseClasses(hierarchy: ClassHierarchy): Set<ClassHierarchy.Entry>

    fun refersTo(file: PythonModule, node: SyntaxNode?, name: String): Boolean

    fun refersToAny(file: PythonModule, node: SyntaxNode, names: Set<String>): Boolean

    /** The table name the library derives from a class name, or null when it derives none. */
    fun tableNameFor(className: String): String?

    fun isTableCall(file: PythonModule, call: SyntaxNode): Boolean
}
