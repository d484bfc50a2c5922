/*
 * Turns SQL cells into Python for the kernel. processSqlRequest runs the SQL over JDBC on an IO
 * thread; for a result set, it returns Python that rebuilds the rows as a pandas DataFrame from
 * embedded JSON. generateSqlToDataFrame instead builds Python that runs the SQL inside the kernel,
 * over the kernel's own data frames. Both first check the target variable name. When the name
 * fails the check, both return the code from JupyterCodeWrapper.raisePythonException in place of
 * the normal code.
 */
package com.intellij.dataspell.jupyter.customCells.sql.run

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCodeWrapper
import com.intellij.openapi.project.Project
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

class JupyterSqlDataConsumerConfig {
  companion object {
    val defaultConfig = JupyterSqlDataConsumerConfig()
  }
}

/** Runs a cell's SQL on a data source; a result set comes back as Python that sets the cell's variable to a DataFrame. */
class JupyterSqlExecutorService(project: Project) {
  /**
   * Opens a new JDBC connection with the data source's URL and credentials and executes the SQL on
   * the IO dispatcher. It returns the DataFrame code when the statement yields a result set, and
   * null when it yields an update count. The use blocks close the connection, statement and result
   * set, even when a call throws.
   */
  suspend fun processSqlRequest(dataSource: LocalDataSource, sql: String, taskData: JupyterDBSqlTaskData,
                                notebookVirtualFile: BackedNotebookVirtualFile, config: JupyterSqlDataConsumerConfig): String? =
    withContext(Dispatchers.IO) {
      try {
        DriverManager.getConnection(dataSource.url, dataSource.username, dataSource.password).use { connection ->
          connection.createStatement().use { statement ->
            if (statement.execute(sql)) statement.resultSet.use { dataFrameCode(taskData.variableName, it) } else null
          }
        }
      }
      catch (e: SQLException) {
        // An SQLException from connecting, executing or reading becomes the result: the raise code
        // built from the exception message, or from its toString when the message is null.
        JupyterCodeWrapper.raisePythonException(e.message ?: e.toString())
      }
    }

  /**
   * Reads every row into memory as a JSON array and embeds the rows and the column labels as
   * Python string literals, which json.loads turns back into lists. For example, columns id and
   * name with one row 1, "a" give records [[1,"a"]] and columns ["id","name"].
   */
  private fun dataFrameCode(variableName: String, resultSet: ResultSet): String {
    // JDBC numbers columns from 1, so the range runs from 1 to columnCount inclusive.
    val columns = 1..resultSet.metaData.columnCount
    val labels = JsonArray(columns.map { JsonPrimitive(resultSet.metaData.getColumnLabel(it)) })
    val rows = buildList {
      // next() moves to a row before each read, so an empty result set gives no rows and a frame
      // that has only its column labels.
      while (resultSet.next()) add(JsonArray(columns.map { jsonValue(resultSet.getObject(it)) }))
    }
    // The name check runs only after all rows are read. The trailing bare name is the cell's last
    // expression, which Jupyter displays as the cell's output.
    return raiseIfNotIdentifier(variableName) ?: """
      |import json, pandas
      |$variableName = pandas.DataFrame.from_records(json.loads(${literal(JsonArray(rows).toString())}), columns=json.loads(${literal(labels.toString())}))
      |$variableName""".trimMargin()
  }

  /**
   * Numbers and booleans stay JSON numbers and booleans, and null becomes JSON null. Every other
   * value, such as a date, is sent as its toString text, so pandas receives a string.
   */
  private fun jsonValue(value: Any?) = when (value) {
    null -> JsonNull
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    else -> JsonPrimitive(value.toString())
  }
}

/** Python that runs the SQL over the kernel's data frames (each copied into an in-memory SQLite table of its name). */
fun generateSqlToDataFrame(sql: String, variableName: String): String = raiseIfNotIdentifier(variableName) ?: """
  |import pandas, sqlite3
  |_sql_connection = sqlite3.connect(":memory:")
  |for _sql_name, _sql_value in list(globals().items()):
  |    if isinstance(_sql_value, pandas.DataFrame) and not _sql_name.startswith("_"):
  |        try:
  |            _sql_value.to_sql(_sql_name, _sql_connection, index=False)
  |        except Exception:
  |            pass
  |try:
  |    $variableName = pandas.read_sql_query(${literal(sql)}, _sql_connection)
  |finally:
  |    _sql_connection.close()
  |$variableName""".trimMargin()

// A JSON string literal is a valid Python string literal.
private fun literal(text: String): String = JsonPrimitive(text).toString()

/**
 * Returns null when the name matches the pattern: a letter, letter-number or underscore, then
 * letters, marks, digits or connector punctuation. Otherwise it returns the raise code with a
 * localized message. For example, "df1" passes, while "1df" and "my df" fail. Only a name that
 * passes is spliced into generated code.
 */
private fun raiseIfNotIdentifier(variableName: String): String? =
  if (Regex("[\\p{L}\\p{Nl}_][\\p{L}\\p{Nl}\\p{Mn}\\p{Mc}\\p{Nd}\\p{Pc}]*").matches(variableName)) null
  else JupyterCodeWrapper.raisePythonException(JupyterCustomCellsBundle.message("jupyter.sql.variable.name.error", variableName))
