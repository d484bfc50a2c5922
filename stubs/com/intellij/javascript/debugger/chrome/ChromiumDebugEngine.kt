// Stand-in for the JavaScript debugger plug-in's Chrome engine: starts headless Chromium with a remote debugging
// port, attaches to its page and opens the URL there.
package com.intellij.javascript.debugger.chrome

import com.intellij.execution.ExecutionResult
import com.intellij.execution.process.ProcessHandler
import com.intellij.ide.browsers.BrowserFamily
import com.intellij.ide.browsers.BrowserLauncher
import com.intellij.ide.browsers.WebBrowser
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.JavaScriptDebugEngine
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.openapi.project.Project
import com.intellij.util.Url
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.debugger.wip.WipLocalVmConnection
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.rejectedPromise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.page.Navigate
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path

object ChromiumDebugEngine : JavaScriptDebugEngine("chrome", BrowserFamily.CHROME) {
  override fun prepareDebugger(project: Project, browser: WebBrowser): Promise<*> =
    if (browser.path != null) resolvedPromise(Unit) else rejectedPromise<Unit>("${browser.name} is not installed")

  override fun createDebugProcess(session: XDebugSession, browser: WebBrowser, fileFinder: DebuggableFileFinder, url: Url,
                                  executionResult: ExecutionResult?, reloadPage: Boolean): XDebugProcess {
    val (handler, address) = ChromiumLauncher.start(browser)
    val connection = WipLocalVmConnection()
    connection.executeOnStart { (it as WipVm).commandProcessor.send(Navigate(url.toExternalForm())) }
    connection.open(address)
    return object : JavaScriptDebugProcess(session, fileFinder, connection) {
      override val processHandler = handler
    }
  }
}

object ChromiumLauncher {
  /** Starts the browser on about:blank with a fresh profile; returns its process and the debugging address. */
  fun start(browser: WebBrowser): kotlin.Pair<ProcessHandler, InetSocketAddress> {
    val profile = Files.createTempDirectory("chromium profile")
    val command = listOf(browser.path!!) + BrowserLauncher.HEADLESS_ARGUMENTS +
                  listOf("--user-data-dir=$profile", "--remote-debugging-address=127.0.0.1", "--remote-debugging-port=0", "about:blank")
    val handler = ProcessHandler(ProcessBuilder(command).start(), command.joinToString(" "), echo = false)
    BrowserLauncher.cleanUpOnExit(handler.process, profile)
    handler.startNotify()
    val portFile: Path = profile.resolve("DevToolsActivePort")
    val deadline = System.currentTimeMillis() + 20_000
    while (!Files.exists(portFile) || Files.readAllLines(portFile).isEmpty()) {
      if (System.currentTimeMillis() > deadline || handler.isProcessTerminated) {
        handler.destroyProcess()
        throw IllegalStateException("${browser.name} did not open its debugging port:\n${handler.output}")
      }
      Thread.sleep(50)
    }
    return kotlin.Pair(handler, InetSocketAddress("127.0.0.1", Files.readAllLines(portFile)[0].trim().toInt()))
  }
}
