/*
 * Bundles a project's database roots, diagrams and migration data and derives a rough byte count
 * from them. The estimate walks every diagram's tables, columns, edges and issue notes, then every
 * migration history's migrations and operations. Each entry is charged a fixed amount plus two
 * bytes per character of its strings, and each root adds a flat charge.
 */
package app.schema

import com.altatix.client.response.DatabaseRoot
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.PythonMigrations

/**
 * Project schema data with a lazily computed estimate of its memory footprint.
 */
class ProjectSizeEstimate(
    val roots: List<DatabaseRoot>,
    val diagrams: Map<String, DatabaseDiagram>,
    val migrations: Map<String, PythonMigrations>,
) {
    /**
     * Computed on first read and cached afterwards, so it reflects the data as it stood at that
     * moment.
     */
    val sizeEstimate: Long by lazy { estimateSize(this) }

    companion object {
        private fun estimateSize(estimate: ProjectSizeEstimate): Long {
            var tableBytes = 0L
            for (diagram in estimate.diagrams.values) {
                var diagramBytes = 0L
                for (table in diagram.tables) {
                    // For a table "users" in "models.py" with one column "id" of type "int": 96 +
                    // 2*(5+9) = 124, plus 64 + 2*(2+3) = 74 for the column, giving 198.
                    var tableEntryBytes = 96L + (2L * (table.name.length + table.sourceFile.length))
                    var columnBytes = 0L
                    for (column in table.columns) {
                        columnBytes += 64L + (2L * (column.name.length + column.type.length))
                    }
                    tableEntryBytes += columnBytes
                    diagramBytes += tableEntryBytes
                }
                var edgeBytes = 0L
                for (edge in diagram.edges) {
                    edgeBytes += 96L + (2L * edge.id.length)
                }
                var noteBytes = 0L
                for (note in diagram.issues) {
                    noteBytes += 32L + (2L * note.length)
                }
                diagramBytes += edgeBytes
                diagramBytes += noteBytes
                tableBytes += diagramBytes
            }

            var migrationBytes = 0L
            for (nodeMigrations in estimate.migrations.values) {
                var nodeBytes = 0L
                for (history in nodeMigrations.histories) {
                    var historyBytes = 0L
                    for (migration in history.migrations) {
                        // Operation costs are added into their migration's total before that total
                        // joins the history.
                        var migrationEntryBytes = 128L + (2L * (migration.id.length + migration.file.length + migration.label.length))
                        var operationBytes = 0L
                        for (operation in migration.operations) {
                            operationBytes += 64L + (2L * operation.description.length)
                        }
                        migrationEntryBytes += operationBytes
                        historyBytes += migrationEntryBytes
                    }
                    nodeBytes += historyBytes
                }
                migrationBytes += nodeBytes
            }

            // Roots are charged only by count; their contents are not inspected.
            val rootBytes = estimate.roots.size * 128L
            return tableBytes + migrationBytes + rootBytes
        }
    }
}
