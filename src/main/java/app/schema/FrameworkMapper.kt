package app.schema

import com.altatix.diagram.schema.python.model.ModelTable

/** Reads the tables that one ORM framework declares in parsed Python modules. */
interface FrameworkMapper {
    val framework: String
    fun read(files: List<PythonModule>): List<ModelTable>
}
