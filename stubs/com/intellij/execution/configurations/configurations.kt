// Stand-in for the host platform's run configuration API and command line.
package com.intellij.execution.configurations

import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner

interface RunnerSettings

interface RunProfile {
  fun getName(): String

  fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState?
}

interface RunProfileState {
  fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult?
}

interface WrappingRunConfiguration<T : RunProfile> : RunProfile {
  val peer: T

  companion object {
    @JvmStatic
    fun unwrapRunProfile(profile: RunProfile): RunProfile = if (profile is WrappingRunConfiguration<*>) profile.peer else profile
  }
}

/** A program, its parameters and environment; started as a real process. */
class GeneralCommandLine(var exePath: String, vararg parameters: String) {
  val parameters = parameters.toMutableList()
  val environment = LinkedHashMap<String, String>()
  var workDirectory: java.io.File? = null

  /**
   * Puts each environment entry first as KEY=VALUE and joins everything unquoted, unlike the
   * platform's GeneralCommandLine, whose string holds only the program and its parameters.
   */
  val commandLineString: String get() = (environment.map { "${it.key}=${it.value}" } + exePath + parameters).joinToString(" ")

  fun createProcessHandler(): ProcessHandler {
    val builder = ProcessBuilder(listOf(exePath) + parameters).directory(workDirectory)
    builder.environment().putAll(environment)
    return ProcessHandler(builder.start(), commandLineString)
  }
}
