/*
 * Runs a small Node.js script under the Debug executor and checks how the debugger attaches. With
 * js.debugger.use.node.options set to false, the tests expect --inspect-brk on the command line;
 * with true, they expect a connector loaded by --require through NODE_OPTIONS. debug wraps a
 * NodeJsRunConfiguration so that configureDebugProcess calls are recorded. It then runs the
 * configuration through the runner found for the Debug executor, waits for the session to stop and
 * the process to exit with 0, and returns the command line followed by the output. The last test
 * calls NodeOptionsVariableDebugConfigurator directly to check how the connector path is quoted
 * for each Node version.
 */
package com.jetbrains.nodeJs

import com.intellij.execution.Executor
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.findRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.javascript.nodejs.debug.NodeDebugRunConfiguration
import com.intellij.javascript.nodejs.debug.NodeDebuggableRunProfileState
import com.intellij.javascript.nodejs.debug.NodeJsRunConfiguration
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterManager
import com.intellij.openapi.project.Project
import com.intellij.util.text.SemVer
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebuggerManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class NodeDebugProgramRunnerTest {
  private val project = Project("test", ".")
  /**
   * JUnit creates a new instance for each test by default, so this list holds only the processes
   * of the current test's run.
   */
  private val configured = mutableListOf<XDebugProcess>()

  private fun debug(dir: Path, nodeOptions: Boolean): String {
    // The script prints "sum 3", since the reduce adds 1 and 2 and console.log separates its
    // arguments with a space.
    val script = Files.writeString(dir.resolve("main.js"), "console.log('sum', [1, 2].reduce((a, b) => a + b))")
    val node = NodeJsRunConfiguration(project, NodeJsLocalInterpreterManager.getInstance().detectMostRelevant(), script.toString())
    // Kotlin delegation forwards every member to node except getState. The state it returns
    // forwards to node's own state except configureDebugProcess, so the runner's call only lands
    // in configured. The cast fails if node's state is not a NodeDebuggableRunProfileState.
    val configuration = object : NodeDebugRunConfiguration by node {
      override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState =
        object : NodeDebuggableRunProfileState by node.getState(executor, environment) as NodeDebuggableRunProfileState {
          override fun configureDebugProcess(process: XDebugProcess) { configured += process }
        }
    }
    val environment = ExecutionEnvironment(DefaultDebugExecutor(), configuration, project)
    // Cleared in finally, so a failing assertion cannot leak the setting into the next test.
    System.setProperty("js.debugger.use.node.options", nodeOptions.toString())
    try {
      val descriptor = findRunner(DefaultDebugExecutor.EXECUTOR_ID, configuration)!!.execute(environment).blockingGet(30_000)!!
      // The newest debug session is taken to be the one this run started.
      assertTrue(XDebuggerManager.getInstance(project).debugSessions.last().waitForStop(30_000))
      val handler = descriptor.processHandler!!
      assertEquals(0, handler.process.waitFor())
      // The command line comes first, so the NODE_OPTIONS test's startsWith check looks at the
      // command line, not the program output.
      return handler.commandLine + "\n" + handler.output
    }
    finally {
      System.clearProperty("js.debugger.use.node.options")
    }
  }

  @Test
  fun `inspect arguments`(@TempDir dir: Path) {
    val output = debug(dir, false)
    assertTrue(output.contains("--inspect-brk=127.0.0.1:"), output)
    assertTrue(output.contains("Debugger attached.") && output.contains("sum 3\n"), output)
    // Exactly one process was configured, and it is the newest session's debug process.
    assertEquals(listOf(XDebuggerManager.getInstance(project).debugSessions.last().debugProcess), configured)
  }

  @Test
  fun `debug connector through NODE_OPTIONS`(@TempDir dir: Path) {
    val output = debug(dir, true)
    assertTrue(output.startsWith("NODE_OPTIONS=--require \""), output)
    assertTrue(output.contains("Debugger attached.") && output.contains("sum 3\n"), output)
  }

  @Test
  fun `connector path is quoted from node 12 on`() {
    fun options(version: SemVer?) = GeneralCommandLine("node").also {
      it.environment["NODE_OPTIONS"] = "--no-warnings"
      // The configurator keeps the existing --no-warnings and appends --require with the path,
      // which the two asserts expect bare for 10.0.0 and quoted for 12.0.0.
      NodeOptionsVariableDebugConfigurator(1234, "/c.js", version, null).configureCommandLine(it)
    }.environment["NODE_OPTIONS"]
    assertEquals("--no-warnings --require /c.js", options(SemVer("10.0.0", 10, 0, 0)))
    assertEquals("--no-warnings --require \"/c.js\"", options(SemVer("12.0.0", 12, 0, 0)))
  }
}
