package com.intellij.javascript.debugger.execution

import com.intellij.execution.Executor
import com.intellij.execution.SimpleRunProfileState
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.javascript.debugger.RemoteUrlMappingBean

/** A page to open in a browser, to run or debug; the runner does the work, so its state starts nothing. */
class JavaScriptDebugConfiguration(private val name: String, var uri: String?, var engineId: String? = null,
                                   var mappings: List<RemoteUrlMappingBean> = emptyList()) : RunProfile {
  override fun getName() = name

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState = SimpleRunProfileState { null }
}
