// Stand-in for the host platform's execution API: executors, run profiles and states, runners, environments, results.
package com.intellij.execution

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ProgramRunner

interface Executor {
  val id: String
}

interface ExecutionResult {
  val processHandler: ProcessHandler
}

class DefaultExecutionResult(override val processHandler: ProcessHandler) : ExecutionResult

class ExecutionException(message: String) : Exception(message)

/** Finds the registered runner for an executor and profile (plugin.xml `programRunner`). */
fun findRunner(executorId: String, profile: RunProfile): ProgramRunner<*>? =
  ProgramRunner.PROGRAM_RUNNER_EP.extensionList.find { it.canRun(executorId, profile) }

/** A state that only runs a function. */
class SimpleRunProfileState(private val run: () -> ExecutionResult?) : RunProfileState {
  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult? = run()
}
