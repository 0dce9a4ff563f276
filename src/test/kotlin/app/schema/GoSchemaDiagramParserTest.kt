/*
 * Tests the Go schema parser on inline GORM and ent sources. The per-file tests cover table names,
 * columns, keys and relation hints. The diagram test then merges the files and resolves the hints
 * across them. The three fixture strings are shared between tests. Owner's edge points at a Vet
 * that no fixture declares, and the diagram test relies on that hint being dropped.
 */
package app.schema

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GoSchemaDiagramParserTest {
    /**
     * Company embeds gorm.Model, User's Secret is tagged "-", and Order renames its table through
     * a TableName method.
     */
    private val gorm = """
        package models

        import "gorm.io/gorm"

        type Company struct {
        	gorm.Model
        	Name string `gorm:"column:full_name;not null"`
        }

        type User struct {
        	ID        uint
        	Email     *string
        	CompanyID uint
        	Company   Company
        	Secret    string `gorm:"-"`
        }

        type Order struct {
        	ID    uint    `gorm:"primaryKey"`
        	Total float64 `gorm:"type:numeric(10,2);default:0"`
        }

        func (Order) TableName() string { return "purchase_orders" }
    """.trimIndent()

    /**
     * Pet declares no id field, yet the expected columns start with a primary key "id".
     */
    private val pet = """
        package schema

        import (
        	"entgo.io/ent"
        	"entgo.io/ent/schema/edge"
        	"entgo.io/ent/schema/field"
        )

        type Pet struct {
        	ent.Schema
        }

        func (Pet) Fields() []ent.Field {
        	return []ent.Field{
        		field.String("name"),
        		field.Int("age").Optional(),
        	}
        }

        func (Pet) Edges() []ent.Edge {
        	return []ent.Edge{
        		edge.To("owner", Owner.Type),
        	}
        }
    """.trimIndent()

    private val owner = """
        package schema

        import "entgo.io/ent"

        type Owner struct {
        	ent.Schema
        }

        func (Owner) Edges() []ent.Edge {
        	return []ent.Edge{edge.To("vet", Vet.Type)}
        }
    """.trimIndent()

    @Test
    fun `GORM structs become tables with their columns, keys and relation hints`() {
        val result = GoSchemaDiagramParser.parseGoSchemaFile("models/gorm.go", gorm)!!
        assertEquals("gorm", result.framework)
        // Table names are snake-cased plurals of the struct names, except Order, whose TableName
        // method returns "purchase_orders".
        assertEquals(listOf("companies", "users", "purchase_orders"), result.tables.map { it.name })
        val (companies, users, orders) = result.tables
        // The embedded gorm.Model expands to id, created_at, updated_at and deleted_at ahead of
        // the struct's own fields. The column tag renames Name to full_name, and "not null" makes
        // it non-nullable.
        assertEquals(listOf("id", "created_at", "updated_at", "deleted_at", "full_name"), companies.columns.map { it.name })
        assertFalse(companies.columns.last().nullable)
        // Secret is absent because of its "-" tag. Company is a struct-typed field, so it yields
        // relation hints rather than a column.
        assertEquals(listOf("id", "email", "company_id"), users.columns.map { it.name })
        assertEquals(listOf(true, false, false), users.columns.map { it.primaryKey })
        // Only the *string field is nullable; ID is the primary key without any tag.
        assertEquals(listOf(false, true, false), users.columns.map { it.nullable })
        val total = orders.columns.single { it.name == "total" }
        // The type: and default: tag options replace the float64 type and supply the default.
        assertEquals("numeric(10,2)" to "0", total.type to total.defaultValue)
        // The User struct gives two hints on company_id: one to lowercase "company" and one to the
        // model "Company".
        assertEquals(listOf("users" to "company", "users" to "Company"), result.edges.map { it.fromTable to it.targetModelOrTable })
        assertTrue(result.edges.all { it.columns == listOf("company_id") })
    }

    @Test
    fun `ent schemas become tables on their struct's own line`() {
        val result = GoSchemaDiagramParser.parseGoSchemaFile("models/pet.go", pet)!!
        assertEquals("ent", result.framework)
        val table = result.tables.single()
        assertEquals("pets", table.name)
        assertEquals(listOf("id", "name", "age"), table.columns.map { it.name })
        assertEquals(listOf("int", "string", "int"), table.columns.map { it.type })
        assertEquals(listOf(false, false, true), table.columns.map { it.nullable })
        assertTrue(table.columns.first().primaryKey)
        assertEquals(9 to 11, table.line to table.endLine)
        val hint = result.edges.single()
        // The ent edge names the target struct Owner and uses the edge name "owner" as its column.
        assertEquals(Triple("pets", "Owner", listOf("owner")), Triple(hint.fromTable, hint.targetModelOrTable, hint.columns))
    }

    @Test
    fun `the diagram resolves hints to tables and drops the ones that match none`() {
        val files = listOf("models/pet.go", "models/gorm.go", "models/owner.go")
        val results = files.zip(listOf(pet, gorm, owner)).mapNotNull { (path, source) -> GoSchemaDiagramParser.parseGoSchemaFile(path, source) }
        val diagram = GoSchemaDiagramParser.buildDiagram("go", files, results)
        // Tables from all files come out sorted by name.
        assertEquals(listOf("companies", "owners", "pets", "purchase_orders", "users"), diagram.tables.map { it.name })
        // Owner's edge to Vet matches no table and is dropped. Both users hints end up as a single
        // edge to companies. Each edge id reads source->target:columns.
        assertEquals(listOf("pets->owners:owner", "users->companies:company_id"), diagram.edges.map { it.id })
        assertEquals(files.sorted(), diagram.files)
        // Frameworks come out sorted and once each, although two files use ent.
        assertEquals(listOf("ent", "gorm"), diagram.frameworks)
    }

    @Test
    fun `GORM tag options and names`() {
        val source = """
            package m

            import "gorm.io/gorm"

            type HTTPServer struct {
            	UserID  uint
            	Nick    *string  `gorm:"column:nick_name;not null;primaryKey"`
            	Owner   *Account `gorm:"foreignKey:OwnerRef"`
            	Tags    []Tag
            	Created time.Time
            }

            type Category struct{ gorm.Model }

            type Box struct{ gorm.Model }

            type Day struct{ gorm.Model }
        """.trimIndent()
        val result = GoSchemaDiagramParser.parseGoSchemaFile("m.go", source)!!
        // The acronym HTTPServer becomes "http_servers", and Category, Box and Day cover the
        // plural forms.
        assertEquals(listOf("http_servers", "categories", "boxes", "days"), result.tables.map { it.name })
        val server = result.tables.first()
        // Owner and Tags are relation fields, not columns; the time.Time field stays a column.
        assertEquals(listOf("user_id", "nick_name", "created"), server.columns.map { it.name })
        val nick = server.columns[1]
        // The "not null" and primaryKey options make the pointer field non-nullable and the only
        // primary key.
        assertEquals(Triple("string", false, true), Triple(nick.type, nick.nullable, nick.primaryKey))
        assertEquals(listOf("nick_name"), server.primaryKeys)
        // UserID hints at "user"; the foreignKey tag gives owner_ref for Account; a slice of Tag
        // gives tags_id.
        assertEquals(
            listOf("user" to "user_id", "Account" to "owner_ref", "Tag" to "tags_id"),
            result.edges.map { it.targetModelOrTable to it.columns.single() },
        )
    }

    @Test
    fun `a Go file without GORM or ent tables gives null`() {
        assertNull(GoSchemaDiagramParser.parseGoSchemaFile("main.go", "package main\n\nfunc main() {}\n"))
        // A "gorm" word in a comment, without a GORM import, does not make Conn a table.
        assertNull(GoSchemaDiagramParser.parseGoSchemaFile("db.go", "package db\n\n// opens gorm\ntype Conn struct{ Name string }\n"))
    }
}
