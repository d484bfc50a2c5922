// Stand-in for the Node.js plug-in's debug API, and a plain node run configuration.
package com.intellij.javascript.nodejs.debug

import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.target.value.TargetValue
import com.intellij.execution.ui.ConsoleView
import com.intellij.javascript.debugger.CommandLineDebugConfigurator
import com.intellij.javascript.nodejs.NodeCommandLineUtil
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcess
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import java.io.File

interface NodeDebugRunConfiguration : RunProfile {
  val interpreter: NodeJsInterpreter?

  fun hasConfiguredDebugAddress(): Boolean
}

interface NodeDebuggableRunProfileState : RunProfileState {
  fun execute(configurator: CommandLineDebugConfigurator): Promise<ExecutionResult?>

  fun configureDebugProcess(process: XDebugProcess) {}

  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult? = throw ExecutionException("Needs a debug configurator")

  companion object {
    @JvmStatic
    fun execute(state: NodeDebuggableRunProfileState, project: Project, profile: RunProfile,
                configurator: CommandLineDebugConfigurator): Promise<ExecutionResult> =
      state.execute(configurator).then { it ?: throw ExecutionException("${profile.getName()}: nothing started") }
  }
}

interface NodeLocalDebuggableRunProfileState : RunProfileState {
  fun execute(configurator: CommandLineDebugConfigurator): Promise<ExecutionResult?>
}

interface NodeLocalDebugRunProfileState : RunProfileState {
  fun execute(port: Int): ExecutionResult?
}

interface NodeCommandLineOwner {
  fun foldCommandLine(view: ConsoleView, processHandler: ProcessHandler?)
}

class NodeDebugCommandLineConfigurator(private val port: Int) : CommandLineDebugConfigurator() {
  /**
   * Always null in this stub, whereas the plug-in gives the debug port as bound on the target.
   */
  val debugPortBinding: TargetValue<Int>? = null

  override fun configureCommandLine(commandLine: GeneralCommandLine) {
    commandLine.parameters.add(0, "--inspect-brk=${NodeCommandLineUtil.getNodeLoopbackAddress()}:$port")
  }

  companion object {
    @JvmStatic
    fun new_(port: Int, @Suppress("UNUSED_PARAMETER") interpreter: NodeJsInterpreter?): CommandLineDebugConfigurator = NodeDebugCommandLineConfigurator(port)
  }
}

class NodeJsRunConfiguration(val project: Project, override val interpreter: NodeJsLocalInterpreter?, val scriptPath: String) : NodeDebugRunConfiguration {
  override fun getName() = File(scriptPath).name

  override fun hasConfiguredDebugAddress() = false

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState = NodeJsRunProfileState(this)
}

class NodeJsRunProfileState(private val configuration: NodeJsRunConfiguration) : NodeDebuggableRunProfileState {
  override fun execute(configurator: CommandLineDebugConfigurator): Promise<ExecutionResult?> {
    val interpreter = configuration.interpreter ?: throw ExecutionException("No Node.js interpreter")
    val commandLine = GeneralCommandLine(interpreter.interpreterSystemIndependentPath, configuration.scriptPath)
    configuration.project.basePath?.let { commandLine.workDirectory = File(it) }
    configurator.configureCommandLine(commandLine)
    return resolvedPromise(DefaultExecutionResult(commandLine.createProcessHandler()))
  }
}
