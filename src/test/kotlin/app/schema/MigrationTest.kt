/*
 * Tests the Python migration readers. MigrationNodeBuilder is checked on Alembic revision files,
 * and MigrationOperations on the operations list of a Django Migration class. SqlMigrationFilter
 * is checked on its file-name rules. Every source is trimmed and parsed through the parse helper,
 * which asserts that parsing succeeded.
 */
package app.schema

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MigrationTest {
    private fun parse(path: String, source: String) = PythonModule.parse(path, source.trimIndent())!!

    /**
     * The ${"\"\"\""} pieces put a triple quote inside the Kotlin raw string, so the module opens
     * with a docstring. Its upgrade() covers create_table, an index named through op.f, a
     * batch_alter_table block and raw SQL.
     */
    private val a1 = """
        ${"\"\"\""}Create users

        Revision ID: a1
        ${"\"\"\""}
        from alembic import op
        import sqlalchemy as sa

        revision = "a1"
        down_revision = None


        def upgrade():
            op.create_table(
                "users",
                sa.Column("id", sa.Integer(), primary_key=True),
                sa.Column("org_id", sa.Integer(), sa.ForeignKey("orgs.id")),
            )
            op.create_index(op.f("ix_users_org"), "users", ["org_id"], unique=True)
            with op.batch_alter_table("users") as batch_op:
                batch_op.add_column(sa.Column("email", sa.String()))
                batch_op.alter_column("email", nullable=False)
            op.execute("UPDATE users SET email = ''")
    """

    /**
     * b2 has no docstring and no upgrade function, and it names a depends_on tuple.
     */
    private val b2 = """
        from alembic import op

        revision = "b2"
        down_revision = "a1"
        depends_on = ("x9",)
    """

    @Test
    fun `an Alembic history gives one node per revision file under versions`() {
        val modules = listOf(
            parse("db/versions/a1.py", a1),
            parse("db/versions/b2.py", b2),
            parse("db/env.py", "revision = \"zz\""),
        )
        // db/env.py has a revision string but is not under a versions folder, so it yields no
        // node.
        val nodes = MigrationNodeBuilder().buildNodes(modules)
        assertEquals(listOf("a1", "b2"), nodes.map { it.id })
        // The label is the docstring's first line when there is one, else the revision id. A None
        // down_revision gives no parents. The history is the folder holding the file.
        assertEquals(listOf("Create users", "b2"), nodes.map { it.label })
        assertEquals(listOf(emptyList(), listOf("a1")), nodes.map { it.parents })
        assertEquals(listOf(emptyList(), listOf("x9")), nodes.map { it.dependsOn })
        assertEquals(listOf("db/versions", "db/versions"), nodes.map { it.history })
        // Inside the batch block, the batch_op calls take their table from the with statement.
        // op.f is unwrapped to the bare index name, unique=True adds "unique", and a ForeignKey is
        // shown as an arrow to its target.
        assertEquals(
            listOf(
                Triple("create_table", "users", "Creates table users: id (Integer), org_id (Integer → orgs.id)"),
                Triple("create_index", "users", "Creates unique index ix_users_org on users (org_id)"),
                Triple("add_column", "users", "Adds column users.email (String)"),
                Triple("alter_column", "users", "Alters column users.email: nullable → False"),
                Triple("execute", null, "Runs SQL written in the migration"),
            ),
            nodes.first().operations.map { Triple(it.methodName, it.tableName, it.description) },
        )
        assertEquals(emptyList<Any>(), nodes.last().operations)
    }

    @Test
    fun `Alembic files without a revision string are skipped`() {
        val modules = listOf(
            parse("db/versions/c3.py", "revision = make_id()\ndown_revision = None"),
            parse("db/versions/d4.py", "down_revision = \"c3\""),
        )
        // c3's revision is a call, not a string literal, and d4 has no revision at all, so neither
        // gives a node.
        assertEquals(emptyList<Any>(), MigrationNodeBuilder().buildNodes(modules))
    }

    @Test
    fun `op helpers are not operations, and drop_index names its table by keyword only`() {
        val module = parse(
            "db/versions/e5.py",
            """
            from alembic import op

            revision = "e5"


            def upgrade():
                bind = op.get_bind()
                op.drop_index("ix_a", table_name="accounts")
                op.drop_index("ix_b")
                op.execute(op.inline_literal("x"))
                other.drop_table("t")
            """,
        )
        // op.get_bind and op.inline_literal are helpers rather than operations, and
        // other.drop_table is skipped because it is not called on op.
        val operations = MigrationNodeBuilder().buildNodes(listOf(module)).single().operations
        // The table_name keyword of drop_index shows up in the description but leaves tableName
        // null.
        assertEquals(
            listOf(
                Triple("drop_index", null, "Drops index ix_a on accounts"),
                Triple("drop_index", null, "Drops index ix_b"),
                Triple("execute", null, "Runs SQL written in the migration"),
            ),
            operations.map { Triple(it.methodName, it.tableName, it.description) },
        )
    }

    @Test
    fun `Django migration operations are described with their target models`() {
        val module = parse(
            "app/migrations/0002_book.py",
            """
            from django.db import migrations, models


            class Migration(migrations.Migration):
                operations = [
                    migrations.CreateModel(
                        name="Author",
                        fields=[
                            ("id", models.AutoField(primary_key=True)),
                            ("name", models.CharField(max_length=50)),
                        ],
                    ),
                    migrations.AddField(
                        model_name="Book",
                        name="author",
                        field=models.ForeignKey(
                            to="app.author",
                        ),
                    ),
                    migrations.RunPython(forwards),
                    migrations.RenameModel("Old", "New"),
                ]
            """,
        )
        // The class body holds only the operations assignment, and its value is the list node
        // passed to extractOperations.
        val list = PythonNodeUtils.parseAssignment(module.tree, module.classes.single().body.single())!!.value!!
        val operations = MigrationOperations.extractOperations(module, list)
        // The ForeignKey field is shown with its raw argument text, trailing comma included, and
        // model_name "Book" is lowercased. RunPython names the function it runs.
        assertEquals(
            listOf(
                "Creates model Author: id (AutoField), name (CharField)",
                "Adds field book.author (ForeignKey(to=\"app.author\",))",
                "Runs Python: forwards",
                "Renames model Old to New",
            ),
            operations.map { it.description },
        )
        // CreateModel and AddField report the lowercased model as their table; RunPython and
        // RenameModel report none.
        assertEquals(listOf("author", "book", null, null), operations.map { it.tableName })
    }

    @Test
    fun `SQL migration files are told by their names and sorted`() {
        val filter = SqlMigrationFilter()
        // A V-prefixed name and a name starting with digits count as migrations; schema.sql does
        // not.
        assertTrue(filter.isMigrationFile("db/V1__init.sql"))
        assertTrue(filter.isMigrationFile("db/20240101_add.sql"))
        assertFalse(filter.isMigrationFile("db/schema.sql"))
        // The timestamped name sorts before V1, and V numbers compare as numbers, so V10 comes
        // after V2.
        assertEquals(listOf("db/20240101_add.sql", "db/V1__init.sql"), filter.sortFileNames(listOf("db/V1__init.sql", "db/20240101_add.sql")))
        assertEquals(listOf("db/V1__a.sql", "db/V2__b.sql", "db/V10__c.sql"), filter.sortFileNames(listOf("db/V10__c.sql", "db/V2__b.sql", "db/V1__a.sql")))
    }
}
