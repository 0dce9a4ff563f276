/*
 * Recognises migration SQL files by name and orders them numerically.
 */
package app.schema

/**
 * Filter for SQL migration files.
 */
class SqlMigrationFilter : MigrationFileRules {
    private val migrationPattern = Regex("(^|/)(V?\\d+[-_][^/]*|[^/]*\\d{8}[^/]*)\\.sql$", RegexOption.IGNORE_CASE)

    override fun isMigrationFile(filePath: String): Boolean {
        return migrationPattern.containsMatchIn(filePath)
    }

    override fun sortFileNames(fileNames: List<String>): List<String> {
        // Padding each digit run to 20 places makes V2_x.sql sort before V10_x.sql.
        return fileNames.sortedBy { name -> name.replace(Regex("\\d+")) { it.value.padStart(20, '0') } }
    }
}
