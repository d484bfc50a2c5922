// Stand-in for the JavaScript debugger plug-in's core: engines, file finders, debug process base, command line configurators.
package com.intellij.javascript.debugger

import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.ide.browsers.BrowserFamily
import com.intellij.ide.browsers.WebBrowser
import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.javascript.debugger.chrome.ChromiumDebugEngine
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.debugger.wip.WipLocalVmConnection
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

val LOG: Logger = Logger.getInstance("#com.intellij.javascript.debugger")

abstract class JavaScriptDebugEngine(val id: String, val browserFamily: BrowserFamily) {
  open val browser: WebBrowser? get() = null

  abstract fun prepareDebugger(project: Project, browser: WebBrowser): Promise<*>

  abstract fun createDebugProcess(session: XDebugSession, browser: WebBrowser, fileFinder: DebuggableFileFinder, url: Url,
                                  executionResult: ExecutionResult?, reloadPage: Boolean): XDebugProcess

  companion object {
    fun findByBrowserIdOrName(idOrName: String): Pair<JavaScriptDebugEngine, WebBrowser>? {
      val browser = WebBrowserManager.getInstance().browsers.find { it.id == idOrName || it.name.equals(idOrName, true) } ?: return null
      return getEngines().find { it.browserFamily == browser.family }?.let { Pair.create(it, browser) }
    }

    fun findByBrowser(browser: WebBrowser): JavaScriptDebugEngine = getEngines().first { it.browserFamily == browser.family }
  }
}

fun getEngines(): List<JavaScriptDebugEngine> = listOf(ChromiumDebugEngine)

fun findByBrowserIdOrNameOrEngineId(idOrName: String): JavaScriptDebugEngine? =
  getEngines().find { it.id.equals(idOrName, true) } ?: JavaScriptDebugEngine.findByBrowserIdOrName(idOrName)?.first

@OptIn(ExperimentalCoroutinesApi::class)
fun <T> Deferred<T>.toPromise(): Promise<T> {
  val promise = AsyncPromise<T>()
  invokeOnCompletion { e -> if (e == null) promise.setResult(getCompleted()) else promise.setError(e) }
  return promise
}

interface DebuggableFileFinder {
  fun findFile(url: Url): VirtualFile?
}

class DebuggableFileFinderImpl(project: Project, baseUrl: Url) : DebuggableFileFinder {
  /**
   * Always null in this stub; the plug-in's finder resolves a URL to a file of the project.
   */
  override fun findFile(url: Url): VirtualFile? = null
}

class RemoteUrlMappingBean(val localFilePath: String, val remoteUrl: String)

/**
 * Always empty here, whatever the mappings; the plug-in builds a map from remote URLs to local
 * paths.
 */
fun List<RemoteUrlMappingBean>.createUrlToLocalMap(): Map<String, String> = emptyMap()

class RemoteDebuggingFileFinder(mappings: Map<String, String>, parent: DebuggableFileFinder) : DebuggableFileFinder {
  /**
   * Ignores its mappings and parent and finds nothing, unlike the plug-in's finder, which looks
   * URLs up in the mappings.
   */
  override fun findFile(url: Url): VirtualFile? = null
}

abstract class CommandLineDebugConfigurator {
  abstract fun configureCommandLine(commandLine: GeneralCommandLine)
}

abstract class JavaScriptDebugProcess(session: XDebugSession, finder: DebuggableFileFinder, private val connection: WipLocalVmConnection)
  : XDebugProcess(session) {
  fun getConnection(): WipLocalVmConnection = connection

  override fun stop() {
    connection.close()
  }
}
