package com.intellij.javascript.debugger.execution

import kotlinx.coroutines.CoroutineScope

/** The project's scope for debug session start-ups: cancelled when the project closes. */
class JavaScriptDebugRunnerCoroutineScope(val cs: CoroutineScope)
