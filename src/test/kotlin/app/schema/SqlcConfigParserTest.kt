/*
 * Checks SqlcConfigParser on sqlc configs in YAML and in JSON, told apart here by the file name
 * passed with the content. Each item under sql becomes one SqlcConfigEntry holding the engine, the
 * schema paths, the query paths, and the go package and out directory. Blank or malformed input
 * gives an empty list.
 */
package app.schema

import com.altatix.diagram.schema.go.SqlcConfigEntry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SqlcConfigParserTest {
    @Test
    fun `a YAML config gives one entry per sql item`() {
        val yaml = """
            version: "2"
            sql:
              - engine: "postgresql"
                schema:
                  - "db/schema.sql"
                  - 'db/extra.sql'
                queries: db/queries
                gen:
                  go:
                    package: "db"
                    out: "internal/db"
              - schema: [a.sql, "b.sql"]
                queries: q.sql
        """.trimIndent()
        // The first item mixes double and single quotes, both stripped. The second item shows the
        // fallbacks: a flow-style list and bare scalars are read, the engine defaults to "sql",
        // and package and out are null without a gen block.
        assertEquals(
            listOf(
                SqlcConfigEntry("postgresql", listOf("db/schema.sql", "db/extra.sql"), listOf("db/queries"), "db", "internal/db"),
                SqlcConfigEntry("sql", listOf("a.sql", "b.sql"), listOf("q.sql"), null, null),
            ),
            SqlcConfigParser.parse("sqlc.yaml", yaml),
        )
    }

    @Test
    fun `a JSON config skips items without paths, and malformed JSON gives none`() {
        val json = """
            {"version": "2", "sql": [
              {"engine": "mysql", "schema": "schema.sql", "queries": ["q1.sql", "q2.sql"],
               "gen": {"go": {"package": "db", "out": "internal/db"}}},
              {"engine": "sqlite"}
            ]}
        """.trimIndent()
        // The sqlite item has neither schema nor queries and yields no entry, while a single
        // schema string becomes a one-item list.
        assertEquals(
            listOf(SqlcConfigEntry("mysql", listOf("schema.sql"), listOf("q1.sql", "q2.sql"), "db", "internal/db")),
            SqlcConfigParser.parse("sqlc.json", json),
        )
        // Truncated JSON returns an empty list instead of throwing.
        assertEquals(emptyList<SqlcConfigEntry>(), SqlcConfigParser.parse("sqlc.json", """{"sql": ["""))
    }

    @Test
    fun `blank content gives no entries`() {
        assertEquals(emptyList<SqlcConfigEntry>(), SqlcConfigParser.parse("sqlc.yaml", " \n\t"))
        assertEquals(emptyList<SqlcConfigEntry>(), SqlcConfigParser.parse("sqlc.json", ""))
    }
}
