/*
 * Checks that ProjectSizeEstimate adds a per-item share for each diagram table, migration node and
 * database root. The first assertion measures one table alone. The second reuses that table and
 * adds one root and one migration holding a single operation.
 */
package app.schema

import com.altatix.client.response.DatabaseColumn
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.DatabaseRoot
import com.altatix.client.response.DatabaseTable
import com.altatix.client.response.PythonMigrationHistory
import com.altatix.client.response.PythonMigrationOperation
import com.altatix.client.response.PythonMigrations
import com.altatix.diagram.schema.python.migration.MigrationNode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProjectSizeEstimateTest {
    @Test
    fun `the size estimate adds up tables, migrations and roots`() {
        val table = DatabaseTable("users", "users", listOf(DatabaseColumn("id", "int", false)), listOf("id"), "a.py", 1, 2, null)
        val diagrams = mapOf("db" to DatabaseDiagram("db", listOf("a.py"), emptyList(), listOf(table), emptyList(), emptyList()))
        // With no roots and no migrations, the table is the only contributor, so the whole 188 is
        // its share; the later total of 526 builds on this figure.
        assertEquals(188L, ProjectSizeEstimate(emptyList(), diagrams, emptyMap()).sizeEstimate)

        val operation = PythonMigrationOperation("execute", null, "Op", 3)
        // The migration's string fields and its one operation feed the 210 traced below, so
        // changing any of them moves the expected total.
        val migration = MigrationNode("alembic", "v", "v", "a1", "x.py", 1, "L", emptyList(), emptyList(), listOf(operation))
        val migrations = mapOf("alembic" to PythonMigrations(listOf(PythonMigrationHistory(listOf(migration)))))
        // 188 for the table; 128 + 2 * (2 + 4 + 1) + 64 + 2 * 2 = 210 for the migration; 128 for the root.
        assertEquals(526L, ProjectSizeEstimate(listOf(DatabaseRoot()), diagrams, migrations).sizeEstimate)
    }
}
