// Stand-in for the host platform's Run and Debug executors.
package com.intellij.execution.executors

import com.intellij.execution.Executor

class DefaultRunExecutor : Executor {
  override val id get() = EXECUTOR_ID

  companion object {
    const val EXECUTOR_ID = "Run"
  }
}

class DefaultDebugExecutor : Executor {
  override val id get() = EXECUTOR_ID

  companion object {
    const val EXECUTOR_ID = "Debug"
  }
}
