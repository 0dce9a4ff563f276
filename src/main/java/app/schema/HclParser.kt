package app.schema

import org.treesitter.TSLanguage
import org.treesitter.TSParser
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterYaml
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Parses source text with the tree-sitter grammar of a language: "python", "go", "yaml", or a
 * name registered in [BlockKeywordRegistry], which parses with the HCL block grammar.
 */
object HclParser {
    private val python by lazy { TreeSitterPython() }
    private val go by lazy { TreeSitterGo() }
    private val yaml by lazy { TreeSitterYaml() }

    // The HCL grammar is built by the Maven build into the classes' lib folder; a native library
    // loads only from a file, so it is copied out of the classpath first.
    private val hcl: TSLanguage by lazy {
        val library = Files.createTempFile("libtree-sitter-hcl", ".so")
        library.toFile().deleteOnExit()
        HclParser::class.java.getResourceAsStream("/lib/libtree-sitter-hcl.so").use { input ->
            Files.copy(requireNotNull(input) { "The HCL grammar is not on the classpath" }, library, StandardCopyOption.REPLACE_EXISTING)
        }
        TSLanguage.load(library.toString(), "tree_sitter_hcl")
    }

    fun parse(lang: String, text: String): SourceText {
        val language = when (lang) {
            "python" -> python
            "go" -> go
            "yaml" -> yaml
            in BlockKeywordRegistry -> hcl
            else -> throw IllegalArgumentException("No grammar for language '$lang'")
        }
        val parser = TSParser()
        parser.setLanguage(language)
        return SourceText(text, parser.parseString(null, text))
    }
}
