/*
 * Exercises PythonModule parsing of small Python snippets: import aliases, star-import search
 * paths, class line spans and nested class bodies, dotted-name resolution, type-annotation
 * unwrapping and non-ASCII text. A Go struct read through GoSchemaDiagramParser is also checked.
 * Each test parses a snippet once, then pulls assignments out of its statements by name through
 * PythonNodeUtils.
 */
package app.schema

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PythonModuleTest {
    private fun parse(path: String, source: String) = PythonModule.parse(path, source.trimIndent())!!

    /**
     * Non-assignment statements are dropped, and single() fails the test unless exactly one
     * assignment has the given name.
     */
    private fun PythonModule.assigned(name: String) =
        statements.mapNotNull { PythonNodeUtils.parseAssignment(tree, it) }.single { it.name == name }

    @Test
    fun `a module's imports, classes and names are read`() {
        val module = parse(
            "app/models.py",
            """
            import sqlalchemy as sa
            from .base import Base
            from os.path import *


            @register
            @other
            class Model(Base):
                x = 1

                class Meta:
                    table = "t"
                    ordering = ["x"]

            column = sa.Column
            joined = join
            """,
        )
        // "import x as y" maps the alias to the module, while the relative "from .base import
        // Base" keeps its leading dot in the full name ".base.Base".
        assertEquals(mapOf("sa" to "sqlalchemy", "Base" to ".base.Base"), module.aliases)
        // The star import adds no alias; its module becomes a search path instead, which is how
        // the bare name join below resolves to "os.path.join".
        assertEquals(listOf("os.path"), module.searchPaths)
        val model = module.classes.single()
        assertEquals(Triple("Model", 6, 13), Triple(model.className, model.startLine, model.endLine))
        assertEquals("sqlalchemy.Column", module.resolveDottedName(module.assigned("column").value))
        assertEquals("os.path.join", module.resolveDottedName(module.assigned("joined").value))
        assertTrue(module.refersTo(module.assigned("column").value, "sqlalchemy", "Column"))
        // The base Base resolves to ".base.Base", not to sqlalchemy, so refersTo answers false.
        assertFalse(module.refersTo(model.bases.single(), "sqlalchemy", "Base"))
        assertEquals(listOf("table", "ordering"), model.findClassBody(module.tree, "Meta").map { PythonNodeUtils.parseAssignment(module.tree, it)?.name })
        // A nested class that is absent yields an empty list rather than null.
        assertEquals(emptyList<SyntaxNode>(), model.findClassBody(module.tree, "Missing"))
    }

    @Test
    fun `unwrapType strips Optional, Union and None unions`() {
        val module = parse(
            "types.py",
            """
            a: Optional[int]
            b: Union[int, None]
            c: Union[int, str, None]
            d: int | None
            e: Mapped[Optional[str]]
            f: int | str | None
            g: List[int]
            """,
        )
        // Each one-letter variable is looked up and its annotation unwrapped; nodeText gives the
        // type text that remains, and the flag tells whether None was part of it.
        val unwrapped = "abcdefg".map { name ->
            val (node, nullable) = PythonNodeUtils.unwrapType(module.tree, module.assigned(name.toString()).annotation!!)
            module.nodeText(node) to nullable
        }
        // The expected pairs show the edge cases. A Union with two non-None members (c) stays
        // whole and not nullable. The | form (f) drops only None, leaving "int | str". Mapped
        // around Optional (e) unwraps to plain str.
        assertEquals(
            listOf(
                "int" to true, "int" to true, "Union[int, str, None]" to false, "int" to true,
                "str" to true, "int | str" to true, "List[int]" to false,
            ),
            unwrapped,
        )
    }

    @Test
    fun `non-ASCII source text comes out whole`() {
        val module = parse(
            "café.py",
            """
            # Ünïcödé 😀
            title = "naïve ☕ text"
            class Café(Base):
                pass
            """,
        )
        assertEquals("naïve ☕ text", PythonNodeUtils.extractStringValue(module.tree, module.assigned("title").value))
        assertEquals("Café", module.classes.single().className)
        // The struct Straße yields the table name "straßes", and the gorm column tag replaces the
        // field name Name with "näme".
        val go = GoSchemaDiagramParser.parseGoSchemaFile("ü.go", "package m\n\n// ñandú 🐦\ntype Straße struct {\n\tName string `gorm:\"column:näme\"`\n}\n")!!
        assertEquals("straßes" to listOf("näme"), go.tables.single().name to go.tables.single().columns.map { it.name })
    }
}
