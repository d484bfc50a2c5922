/*
 * Runs the SQL, data-input and markdown cells of a generated notebook through the Jupyter task
 * runner. They run against a throwaway PostgreSQL server that holds a three-row `people` table.
 * @BeforeAll starts the server, writes the notebook, registers the server as data source "pg" with
 * id "pg-id" and opens the project. Tests pick cells by index into the notebook's pointers, run
 * their tasks, and check the results through kernel output and inline progress states. All of this
 * state lives in the companion object and the kernel is shared, so variables set by one run stay
 * visible to later ones.
 */
package com.intellij.dataspell.jupyter.customCells.sql.run

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.*
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult.FinishedSuccessfully
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.net.ServerSocket
import java.nio.file.Path
import java.sql.DriverManager
import kotlin.io.path.*
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*

class JupyterSqlCellsTest {
  // Each element pairs a task with its result; tests read `second.error` for failures and
  // `first.codeLines` for the generated code.
  private fun run(cell: Int) = runBlocking { runner.run(runner.createTasks(file, file.notebook.pointers[cell])) }
  // Runs Python in the notebook's kernel and returns the trimmed stream output, used to inspect
  // the variables that cells set.
  private fun kernel(code: String) = project.service<JupyterKernels>().kernel(file.file).execute(code).stream.trim()
  private fun progress(cell: Int) = JupyterInlayProgressStatusManager.getInstance(project).states[file.notebook.pointers[cell]]

  @Test
  fun `SQL cell on a data source sets its variable to the result`() {
    // Cell 0 stores people older than 30 in `adults`: Ann (31) and Bob (45), sorted by name, so
    // two rows, two columns, with Ann first.
    assertNull(run(0).single().second.error)
    assertEquals("(2, 2) ['name', 'age'] Ann", kernel("print(adults.shape, list(adults.columns), adults.name[0])"))
    assertEquals("OK", progress(0))
  }

  @Test
  fun `SQL cell without a data source queries the kernel's data frames`() {
    // Cell 1 creates `sales`; cell 2 has no data source, so its SQL runs over that frame: Oslo
    // 10+5=15, Rome 20.
    run(1)
    assertEquals("[('Oslo', 15), ('Rome', 20)]", run(2).let { kernel("print(list(résultat.itertuples(index=False, name=None)))") })
  }

  @Test
  fun `errors are raised in the kernel with the bundle message`() {
    // Each cell fails for one reason: 4 names an unknown data source, 5 has no variable name, 7
    // selects a table missing from the database, 10 uses an unknown data source id, 9 has a space
    // in its variable name.
    assertEquals(listOf("Exception: Data source missing is not found", "Exception: No variable name is set for the result",
                        "Exception: The selected table is not found", "Exception: The selected data source is not found",
                        "Exception: not valid is not a valid variable name"),
                 listOf(4, 5, 7, 10, 9).map { run(it).single().second.error })
    // For cell 8 the database's own error about the missing table is passed on, and the cell's
    // progress ends as FAILED.
    assertTrue(run(8).single().second.error!!.contains("\"nowhere\" does not exist"))
    assertEquals("FAILED", progress(8))
  }

  @Test
  fun `blank SQL cell starts and stops its progress and sends nothing, a markdown cell gives no task`() {
    // Cell 3's source is a single space, so nothing is sent, yet its progress still completes as
    // OK.
    assertTrue(run(3).isEmpty())
    assertEquals("OK", progress(3))
    // Cell 11 is markdown and yields no tasks.
    assertTrue(runner.createTasks(file, file.notebook.pointers[11]).isEmpty())
  }

  @Test
  fun `an interrupt drops the SQL and data-input tasks created before it`() = runBlocking {
    // Tasks for SQL cell 0 and data-input cell 6 are created before the interrupt.
    val tasks = listOf(0, 6).flatMap { runner.createTasks(file, file.notebook.pointers[it]) }
    runner.interrupt(file)
    for (task in tasks) {
      // The first executor that accepts each task runs it; a task created before the interrupt
      // must finish successfully with no follow-up tasks.
      val result = JupyterTaskExecutor.EP_NAME.extensionList.firstNotNullOf { it.executeIfApplicable(task) }
      assertTrue(result is FinishedSuccessfully && result.tasks.isEmpty())
    }
    // Tasks created after the interrupt run as usual.
    assertEquals(1, run(0).size)
  }

  @Test
  fun `data-input cell selects all columns of its table`() {
    // The generated code passes the column list as an escaped JSON string naming all three
    // columns.
    assertTrue(run(6).single().first.codeLines.contains("columns=json.loads(\"[\\\"name\\\",\\\"age\\\",\\\"city\\\"]\")"))
    // Three rows by three columns; Bob's city was inserted as null, so row 1 prints None.
    assertEquals("(3, 3) None", kernel("print(people.shape, people.city[1])"))
  }

  companion object {
    private lateinit var dir: Path
    private lateinit var project: Project
    private lateinit var file: BackedNotebookVirtualFile
    private lateinit var runner: JupyterTaskRunner
    /**
     * Uses the greatest entry under /usr/lib/postgresql by path ordering.
     */
    private val bin = Path.of("/usr/lib/postgresql").listDirectoryEntries().max().resolve("bin")
    private val root = System.getProperty("user.name") == "root"

    private fun sh(vararg command: String) {
      // Under root, commands run as postgres through runuser, which is why start hands the temp
      // dir to postgres.
      val process = ProcessBuilder((if (root) listOf("runuser", "-u", "postgres", "--") else listOf()) + command).redirectErrorStream(true).start()
      val output = process.inputStream.readAllBytes().decodeToString()
      check(process.waitFor() == 0) { output }
    }

    /**
     * Builds one cell's JSON by splicing `source` and `meta` in unescaped, so callers write any
     * inner quotes already escaped.
     */
    private fun sql(source: String, meta: String = "") =
      """{"cell_type": "sql", "source": "$source", "metadata": {"sql": {$meta}}}"""

    /**
     * A data-input cell always stores into `people`; `source` is a data source unique id,
     * defaulting to the registered "pg-id".
     */
    private fun input(table: String, source: String = "pg-id") =
      """{"cell_type": "data_input", "source": "", "metadata": {"dataInputTable": {"dataSourceUniqueId": "$source", "tableObjectPath": "$table", "variableName": "people"}}}"""

    @BeforeAll
    @JvmStatic
    fun start() {
      dir = createTempDirectory("notebook-sql")
      if (root) ProcessBuilder("chown", "postgres", dir.toString()).start().waitFor()
      val port = ServerSocket(0).use { it.localPort }
      sh("$bin/initdb", "-D", "$dir/data", "-A", "trust", "-U", "postgres")
      sh("$bin/pg_ctl", "-D", "$dir/data", "-o", "-p $port -k $dir -h 127.0.0.1", "-l", "$dir/log", "-w", "start")
      val url = "jdbc:postgresql://127.0.0.1:$port/postgres"
      DriverManager.getConnection(url, "postgres", "").use {
        it.createStatement().execute("CREATE TABLE people(name text, age int, city text)")
        it.prepareStatement("INSERT INTO people VALUES (?, ?, ?)").use { insert ->
          for ((name, age, city) in listOf(Triple("Ann", 31, "Oslo"), Triple("Bob", 45, null), Triple("Cleo", 28, "Rome"))) {
            insert.setString(1, name)
            insert.setInt(2, age)
            insert.setString(3, city)
            insert.executeUpdate()
          }
        }
      }
      val notebook = dir.resolve("cells.ipynb")
      // The tests address cells by position in this list: 0 adults, 1 sales code, 2 frame query, 3
      // blank, 4 missing source, 5 no variable, 6 and 7 inputs, 8 missing table, 9 invalid name,
      // 10 unknown id, 11 markdown.
      notebook.writeText("""{"cells": [${listOf(
        sql("SELECT name, age FROM people WHERE age > 30 ORDER BY name", "\"dataSourceName\": \"pg\", \"variableName\": \"adults\""),
        """{"cell_type": "code", "source": "import pandas\nsales = pandas.DataFrame({'city': ['Oslo', 'Rome', 'Oslo'], 'amount': [10, 20, 5]})"}""",
        sql("SELECT city, SUM(amount) AS total FROM sales GROUP BY city ORDER BY city", "\"variableName\": \"résultat\""),
        sql(" ", "\"dataSourceName\": \"pg\", \"variableName\": \"blank\""),
        sql("SELECT 1", "\"dataSourceName\": \"missing\", \"variableName\": \"one\""),
        sql("SELECT 1"),
        input("public.people"), input("public.nobody"),
        sql("SELECT * FROM nowhere", "\"dataSourceName\": \"pg\", \"variableName\": \"bad\""),
        sql("SELECT 1", "\"variableName\": \"not valid\""),
        input("public.people", "other"),
        """{"cell_type": "markdown", "source": "# Notes"}""",
      ).joinToString()}]}""")
      project = Project("sql", dir.toString())
      DbPsiFacade.getInstance(project).addDataSource(LocalDataSource("pg", "pg-id", url, "postgres", ""))
      file = BackedNotebookVirtualFile(LocalFileSystem.getInstance().findFileByNioFile(notebook))
      runner = project.service<JupyterTaskRunner>()
    }

    @AfterAll
    @JvmStatic
    fun stop() {
      project.close()
      // Stops the server before its directory is deleted.
      sh("$bin/pg_ctl", "-D", "$dir/data", "-m", "fast", "-w", "stop")
      dir.toFile().deleteRecursively()
    }
  }
}
