package com.altatix.diagram.schema.python.model

import app.schema.ClassDefinition
import app.schema.PythonModule
import app.schema.SyntaxNode

/**
 * The module-level classes of [files] and the base classes they name, resolved across the files.
 */
internal class ClassHierarchy(files: List<PythonModule>) {

    /** One class; there is one instance per class, so entries compare by identity. */
    class Entry(private val definition: ClassDefinition, private val file: PythonModule) {
        fun definition(): ClassDefinition = definition
        fun file(): PythonModule = file
    }

    private val entries = files.flatMap { file -> file.classes.map { Entry(it, file) } }

    fun entries(): List<Entry> = entries

    /**
     * The class a base-class expression names: a class of that name in the same file, else the
     * class its resolved dotted name gives, in the module the dotted prefix ends with.
     */
    fun resolve(file: PythonModule, node: SyntaxNode): Entry? {
        if (node.type == "identifier") {
            val name = file.nodeText(node)
            entries.firstOrNull { it.file() === file && it.definition().className == name }?.let { return it }
        }
        val dotted = file.resolveDottedName(node) ?: return null
        val className = dotted.substringAfterLast('.')
        // A relative import's leading dots are ignored: "..models.Base" looks in a module "models".
        val modulePrefix = dotted.substringBeforeLast('.', "").trimStart('.')
        if (modulePrefix.isEmpty()) return null
        return entries.firstOrNull { entry ->
            val module = entry.file().moduleName.removeSuffix(".py").replace('/', '.')
            entry.definition().className == className && (module == modulePrefix || module.endsWith(".$modulePrefix"))
        }
    }

    /** The resolved ancestors, nearest first: the bases in order, then theirs; each once. */
    fun ancestors(entry: Entry): List<Entry> {
        val found = LinkedHashSet<Entry>()
        val queue = ArrayDeque(listOf(entry))
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            for (base in current.definition().bases) {
                val resolved = resolve(current.file(), base) ?: continue
                if (resolved !== entry && found.add(resolved)) queue.addLast(resolved)
            }
        }
        return found.toList()
    }

    /** Whether a base expression of the entry or of one of its ancestors satisfies [predicate]. */
    fun inheritsFrom(entry: Entry, predicate: (PythonModule, SyntaxNode) -> Boolean): Boolean =
        (listOf(entry) + ancestors(entry)).any { klass ->
            klass.definition().bases.any { predicate(klass.file(), it) }
        }
}
