package app.schema

/** Tells which files are migrations and in which order they apply. */
interface MigrationFileRules {
    fun isMigrationFile(filePath: String): Boolean
    fun sortFileNames(fileNames: List<String>): List<String>
}
