// Stand-in for the host platform's program runners and execution environment.
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import org.jetbrains.concurrency.Promise

class ExecutionEnvironment(val executor: Executor, val runProfile: RunProfile, val project: Project)

interface ProgramRunner<S : RunnerSettings> {
  fun getRunnerId(): String

  fun canRun(executorId: String, profile: RunProfile): Boolean

  fun execute(environment: ExecutionEnvironment): Promise<RunContentDescriptor?>

  companion object {
    val PROGRAM_RUNNER_EP = ExtensionPointName<ProgramRunner<*>>("com.intellij.programRunner")
  }
}

abstract class AsyncProgramRunner<S : RunnerSettings> : ProgramRunner<S> {
  protected abstract fun execute(environment: ExecutionEnvironment, state: RunProfileState): Promise<RunContentDescriptor?>

  /**
   * A null state fails here with a NullPointerException, while the platform's runner returns
   * without starting anything.
   */
  override fun execute(environment: ExecutionEnvironment): Promise<RunContentDescriptor?> =
    execute(environment, environment.runProfile.getState(environment.executor, environment)!!)
}
