package app.schema

import java.util.concurrent.ConcurrentHashMap

/** The language names that [HclParser] parses with the HCL block grammar. */
object BlockKeywordRegistry {
    private val names = ConcurrentHashMap.newKeySet<String>()

    fun register(names: List<String>) {
        this.names += names
    }

    operator fun contains(name: String): Boolean = name in names
}
