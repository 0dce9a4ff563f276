/*
 * Orders tables by name using the standard string comparison.
 */
package app.schema

import com.altatix.client.response.DatabaseTable

class TableNameComparator : Comparator<DatabaseTable> {
    override fun compare(a: DatabaseTable, b: DatabaseTable): Int = compareValues(a.name, b.name)
}
