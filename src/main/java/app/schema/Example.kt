/*
 * Reads every file under one folder, passes it through each parser of the library in turn, and
 * prints a headed list for each job. Files are keyed by their slash-separated path relative to the
 * folder and sorted, so the output order is stable. The Python modules are parsed once and shared
 * by the migration and model readers. The Go diagram and the Alembic nodes are passed on into the
 * final size estimate.
 */
package app.schema

import com.altatix.client.response.DatabaseRoot
import com.altatix.client.response.PythonMigrationHistory
import com.altatix.client.response.PythonMigrations
import com.altatix.diagram.schema.python.model.SqlAlchemyReader
import java.io.File
import kotlin.system.exitProcess

/** Runs every job of the library over the files under one folder and prints what each finds. */
fun main(args: Array<String>) {
    // Exactly one argument naming an existing directory is required; anything else prints the
    // usage line and exits with status 2.
    val folder = args.singleOrNull()?.let(::File)?.takeIf { it.isDirectory } ?: run {
        System.err.println("usage: Example FOLDER")
        exitProcess(2)
    }
    val files = folder.walkTopDown().filter { it.isFile }
        .associateBy { it.relativeTo(folder).invariantSeparatorsPath }.toSortedMap()
    fun paths(accept: (String) -> Boolean) = files.keys.filter(accept)
    fun text(path: String) = files.getValue(path).readText()
    fun show(header: String, results: List<Any>) {
        println("== $header")
        results.forEach(::println)
    }

    val goPaths = paths { it.endsWith(".go") }
    // Go files for which parseGoSchemaFile returns null are dropped, but the diagram still
    // receives every .go path.
    val goResults = goPaths.mapNotNull { GoSchemaDiagramParser.parseGoSchemaFile(it, text(it)) }
    show("Go schema files", goResults)
    val diagram = GoSchemaDiagramParser.buildDiagram("go", goPaths, goResults)
    show("Go database diagram: tables, edges, frameworks", diagram.tables + diagram.edges + listOf(diagram.frameworks))

    val sqlcNames = setOf("sqlc.yaml", "sqlc.yml", "sqlc.json")
    // Matching only the last path segment finds sqlc configs in any subfolder.
    show("sqlc configs", paths { it.substringAfterLast('/') in sqlcNames }.flatMap { SqlcConfigParser.parse(it, text(it)) })
    show("Terraform blocks", paths { it.endsWith(".tf") }.flatMap { TerraformBlockParser.parseBlocks(it, text(it)) })
    val sqlFilter = SqlMigrationFilter()
    show("SQL migration files", sqlFilter.sortFileNames(paths { it.endsWith(".sql") && sqlFilter.isMigrationFile(it) }))

    val modules = paths { it.endsWith(".py") }.mapNotNull { PythonModule.parse(it, text(it)) }
    val migrations = MigrationNodeBuilder().buildNodes(modules)
    show("Alembic migrations", migrations)
    // Operations are read only from an "operations" assignment whose value is a list, inside a
    // class named Migration; other assignments are skipped.
    show("Django migration operations", modules.flatMap { module ->
        module.classes.filter { it.className == "Migration" }
            .flatMap { it.body }
            .mapNotNull { PythonNodeUtils.parseAssignment(module.tree, it) }
            .mapNotNull { assignment -> assignment.value?.takeIf { assignment.name == "operations" && it.type == "list" } }
            .flatMap { MigrationOperations.extractOperations(module, it) }
    })
    show("SQLAlchemy tables", SqlAlchemyReader().read(modules))
    show("SQLModel tables", SqlModelTableMapper().read(modules))

    // Nodes are grouped by their history folder, so each folder becomes one
    // PythonMigrationHistory.
    val histories = migrations.groupBy { it.history }.values.map(::PythonMigrationHistory)
    val estimate = ProjectSizeEstimate(listOf(DatabaseRoot()), mapOf("go" to diagram), mapOf("alembic" to PythonMigrations(histories)))
    show("Size estimate", listOf(estimate.sizeEstimate))
}
