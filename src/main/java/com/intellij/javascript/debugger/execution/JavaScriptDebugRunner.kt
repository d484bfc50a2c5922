/*
 * Runs a JavaScript debug configuration either by opening its URI in a browser or by starting a
 * debug session. The runner first resolves an engine and browser pair from the configuration's
 * engine id. Under the run executor it only opens the browser. Under the debug executor it
 * prepares the engine, saves all documents and starts an XDebugger session on the EDT. File lookup
 * uses a local finder, wrapped with the configuration's URL mappings when the URL is outside the
 * local file system.
 */
package com.intellij.javascript.debugger.execution

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.AsyncProgramRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.ide.browsers.BrowserLauncher
import com.intellij.ide.browsers.WebBrowser
import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.DebuggableFileFinderImpl
import com.intellij.javascript.debugger.JavaScriptDebugEngine
import com.intellij.javascript.debugger.RemoteDebuggingFileFinder
import com.intellij.javascript.debugger.createUrlToLocalMap
import com.intellij.javascript.debugger.findByBrowserIdOrNameOrEngineId
import com.intellij.javascript.debugger.getEngines
import com.intellij.javascript.debugger.toPromise
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.util.Urls
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.await
import org.jetbrains.concurrency.resolvedPromise

class JavaScriptDebugRunner : AsyncProgramRunner<RunnerSettings>() {
  companion object {
    /**
     * Resolution order: a direct browser id or name match wins first, then an engine found by
     * browser id, name or engine id. When the argument is null or nothing matches, the first
     * browser passing the settings editor's condition is used, and the first registered engine is
     * the last resort.
     */
    fun findEngineAndBrowser(browserIdOrNameOrEngineId: String?): Pair<JavaScriptDebugEngine, WebBrowser> {
      val info = browserIdOrNameOrEngineId?.let { JavaScriptDebugEngine.findByBrowserIdOrName(it) }
      if (info != null) {
        return info
      }

      val debugEngine = browserIdOrNameOrEngineId?.let { findByBrowserIdOrNameOrEngineId(it) } ?: run {
        val defaultBrowser = WebBrowserManager.getInstance()
                               .getBrowsers(JavaScriptDebugSettingsEditor.BROWSER_CONDITION)
                               .firstOrNull()
        // This return leaves findEngineAndBrowser entirely and pairs the default browser with its
        // engine, so the browser lookup below is skipped.
        if (defaultBrowser != null) {
          return Pair.create(JavaScriptDebugEngine.findByBrowser(defaultBrowser), defaultBrowser)
        }
        // first() throws if no engines are registered.
        getEngines().first()
      }

      // An engine without its own browser gets the first browser of its browser family.
      val browser = debugEngine.browser ?: WebBrowserManager.getInstance().getFirstBrowser(debugEngine.browserFamily)

      return Pair.create(debugEngine, browser)
    }
  }

  override fun canRun(executorId: String, profile: RunProfile): Boolean {
    // Only JavaScriptDebugConfiguration profiles under the default run or default debug executor
    // are accepted.
    return profile is JavaScriptDebugConfiguration && (executorId == DefaultDebugExecutor.EXECUTOR_ID ||
                                                       executorId == DefaultRunExecutor.EXECUTOR_ID)
  }

  override fun getRunnerId() = "JavascriptDebugRunner"

  override fun execute(environment: ExecutionEnvironment, state: RunProfileState): Promise<RunContentDescriptor?> {
    val configuration = environment.runProfile as JavaScriptDebugConfiguration
    val isRun = DefaultRunExecutor.EXECUTOR_ID == environment.executor.id
    val engineAndBrowser = findEngineAndBrowser(configuration.engineId)

    if (isRun) {
      // The run path requires a non-null uri, since !! throws otherwise, and it returns an already
      // resolved promise without a descriptor.
      BrowserLauncher.getInstance().browse(configuration.uri!!, engineAndBrowser.second, environment.project)
      return resolvedPromise()
    }

    val project = environment.project
    // The work runs in the project's coroutine scope, and the result is converted to the Promise
    // this runner must return.
    return project.service<JavaScriptDebugRunnerCoroutineScope>().cs.async {
      val engine = engineAndBrowser.first
      // The session starts only after the engine's preparation promise completes. A failure here
      // ends the async block, so no session is started.
      engine.prepareDebugger(environment.project, engineAndBrowser.second).await()
      // Saving documents modifies them, so it runs inside a write action.
      writeAction {
        FileDocumentManager.getInstance().saveAllDocuments()
      }
      startSession(environment.project, environment, engineAndBrowser)
    }.toPromise()
  }

  private suspend fun startSession(project: Project, environment: ExecutionEnvironment, engineAndBrowser: Pair<JavaScriptDebugEngine, WebBrowser>): RunContentDescriptor {
    val configuration = environment.runProfile as JavaScriptDebugConfiguration
    val uri = configuration.uri!!
    val url = Urls.newFromIdea(uri)
    val defaultFileFinder = DebuggableFileFinderImpl(project, url)
    // Local URLs use the default finder directly. Remote URLs get a finder built from the
    // configuration's mappings that wraps the default finder.
    val fileFinder: DebuggableFileFinder = if (url.isInLocalFileSystem) defaultFileFinder else {
      val mappings = configuration.mappings
      RemoteDebuggingFileFinder(mappings.createUrlToLocalMap(), defaultFileFinder)
    }

    // The session is started after switching to the EDT, and the caller receives its run content
    // descriptor.
    return withContext(Dispatchers.EDT) {
      (XDebuggerManager.getInstance(environment.project).startSession(environment, object : XDebugProcessStarter() {
        override fun start(session: XDebugSession): XDebugProcess {
          return engineAndBrowser.first.createDebugProcess(session, engineAndBrowser.second, fileFinder, url, null, true)
        }
      })).runContentDescriptor
    }
  }
}
