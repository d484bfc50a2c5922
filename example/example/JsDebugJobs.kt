/*
 * Jobs that drive the JavaScript debugger stack against real processes: evaluating expressions in
 * node over the inspector protocol, tracking the network requests of a page loaded in a
 * Chrome-family browser, and running or debugging a URL or a node script through run
 * configurations. All of them share one project created from the working directory. Every wait on
 * a future or latch has an explicit timeout. wipEval and wipNetwork stop the process or browser
 * they launched in a finally block.
 */
package example

import com.intellij.execution.Executor
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.findRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.ide.browsers.BrowserFamily
import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.chrome.ChromiumLauncher
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration
import com.intellij.javascript.debugger.execution.JavaScriptDebugRunner
import com.intellij.javascript.nodejs.debug.NodeJsRunConfiguration
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterManager
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.debugger.wip.WipLocalVmConnection
import com.sun.net.httpserver.HttpServer
import org.jetbrains.debugger.values.FunctionValue
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.network.RequestWillBeSentEventData
import org.jetbrains.wip.protocol.page.LoadEventFiredEventData
import org.jetbrains.wip.protocol.page.Navigate
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Shared by every job in this file and created when the file's top-level values are first
 * initialized.
 */
private val project = Project("example", System.getProperty("user.dir"))

/**
 * Returns the file only when it is a regular file; a null path is a usage error.
 */
private fun existing(path: String?) = File(path ?: usage("no file given")).takeIf { it.isFile } ?: usage("no such file: $path")

/** Node runs the script in its global scope under the inspector and stays alive. */
fun wipEval(args: List<String>) {
  val script = existing(args.firstOrNull())
  if (args.size < 2) usage("no expression given")
  // Finds a free port by binding port 0 and releasing it, so node can take it.
  val port = ServerSocket(0).use { it.localPort }
  // The script's path reaches the loader as process.argv[1].
  val loader = "require('vm').runInThisContext(require('fs').readFileSync(process.argv[1], 'utf8'), {filename: process.argv[1]}); setInterval(() => {}, 1 << 30)"
  val node = ProcessBuilder("node", "--inspect=127.0.0.1:$port", "-e", loader, script.absolutePath).redirectErrorStream(true).start()
  try {
    // Allows 15 s to connect to the inspector.
    val context = (WipLocalVmConnection().open(InetSocketAddress("127.0.0.1", port)).blockingGet(15_000) as WipVm).createEvaluateContext()
    for (expression in args.drop(1)) {
      val result = context.evaluate(expression, null, false, project).blockingGet(10_000)
      println("$expression => ${if (result.wasThrown) "threw " else ""}${result.value.type} ${result.value.valueString}")
      // Only function results are resolved further; other values go on to the next expression.
      val function = (result.value as? FunctionValue)?.resolve()?.blockingGet(10_000) ?: continue
      // The positions are zero-based, so 1 is added to each.
      println("  defined at line ${function.getOpenParenLine() + 1}, column ${function.getOpenParenColumn() + 1}")
    }
    context.releaseObjects()
  }
  finally {
    node.destroy()
  }
}

/** The page's directory is served on loopback; the driver notes the request ids, as the host's console would. */
fun wipNetwork(args: List<String>) {
  val page = existing(args.singleOrNull())
  val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  server.createContext("/") { exchange ->
    val body = File(page.absoluteFile.parentFile, exchange.requestURI.path).takeIf { it.isFile }?.readBytes()
    exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
    exchange.responseBody.use { out -> body?.let { out.write(it) } }
  }
  server.start()
  // Launches the first Chrome-family browser and returns its process and debugging address.
  val (chromium, address) = ChromiumLauncher.start(WebBrowserManager.getInstance().getFirstBrowser(BrowserFamily.CHROME))
  try {
    val vm = WipLocalVmConnection().open(address).blockingGet(15_000) as WipVm
    // Filled by event handlers and read after the load latch.
    val requests = java.util.concurrent.ConcurrentLinkedQueue<Pair<String, String>>()
    val loaded = CountDownLatch(1)
    // Both handlers are registered before Navigate is sent, so no early request is missed.
    vm.commandProcessor.eventMap.add(RequestWillBeSentEventData.TYPE) { requests.add(it.requestId() to it.request().url()) }
    vm.commandProcessor.eventMap.add(LoadEventFiredEventData.TYPE) { loaded.countDown() }
    vm.commandProcessor.send(Navigate("http://127.0.0.1:${server.address.port}/${page.name}"))
    // Waits up to 15 s; the requests are reported even if the load event never came.
    loaded.await(15, TimeUnit.SECONDS)
    for ((id, url) in requests) {
      val info = vm.networkManager!!.retrieveRequest(id)
      // null means the manager no longer tracks the request; otherwise it failed or has no
      // response yet.
      println("$url: " + if (info == null) "complete, no longer tracked" else if (info.failed) "failed (${info.failDescription})" else "no response yet")
      // Asking again shows whether the first retrieval removed the entry.
      if (info != null) println("  asked again: ${vm.networkManager!!.retrieveRequest(id) ?: "gone"}")
    }
  }
  finally {
    chromium.destroyProcess()
    server.stop(0)
  }
}

/**
 * Uses the first non-flag argument as the URL and the value after --browser, if any, then prints
 * the engine and browser picked for it.
 */
private fun start(executor: Executor, args: List<String>): ExecutionEnvironment {
  val url = args.firstOrNull { !it.startsWith("--") } ?: usage("no URL given")
  val browser = args.indexOf("--browser").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) ?: usage("--browser needs a name or id") }
  val chosen = JavaScriptDebugRunner.findEngineAndBrowser(browser)
  println("engine ${chosen.first.id}, browser ${chosen.second}")
  return ExecutionEnvironment(executor, JavaScriptDebugConfiguration(url, url, browser), project)
}

fun jsRun(args: List<String>) {
  val environment = start(DefaultRunExecutor(), args)
  // Waits up to 10 s for the run, then up to 30 s for each child process to exit, so the page's
  // output appears.
  println("descriptor: ${findRunner(DefaultRunExecutor.EXECUTOR_ID, environment.runProfile)!!.execute(environment).blockingGet(10_000)}; the page:")
  ProcessHandle.current().children().forEach { it.onExit().get(30, TimeUnit.SECONDS) }
}

fun jsDebug(args: List<String>) {
  val environment = start(DefaultDebugExecutor(), args)
  val descriptor = findRunner(DefaultDebugExecutor.EXECUTOR_ID, environment.runProfile)!!.execute(environment).blockingGet(30_000)!!
  println("debug session started: ${descriptor.displayName}")
  // Assumes the session just started is the last one.
  val session = XDebuggerManager.getInstance(project).debugSessions.last()
  val connection = (session.debugProcess as JavaScriptDebugProcess).getConnection()
  val attached = CountDownLatch(1)
  connection.executeOnStart { attached.countDown() }
  // Evaluation starts only after the connection reports it has started, or after 20 s.
  attached.await(20, TimeUnit.SECONDS)
  val context = connection.vm!!.createEvaluateContext()
  // Polls up to 100 times, 100 ms apart, until the page has loaded something other than
  // about:blank.
  for (i in 1..100) {
    if (context.evaluate("document.readyState == 'complete' && location.href != 'about:blank'", null, false, null)
        .blockingGet(5_000).value.valueString == "true") break
    Thread.sleep(100)
  }
  for (expression in listOf("location.href", "document.title", "document.getElementById('greeting').textContent")) {
    println("$expression => ${context.evaluate(expression, null, false, project).blockingGet(5_000).value.valueString}")
  }
  session.stop()
  println("session stopped")
}

fun nodeDebug(args: List<String>) {
  val script = existing(args.firstOrNull { !it.startsWith("--") })
  // Set before the runner starts node.
  if ("--node-options" in args) System.setProperty("js.debugger.use.node.options", "true")
  val interpreter = NodeJsLocalInterpreterManager.getInstance().detectMostRelevant() ?: usage("node is not on the PATH")
  val environment = ExecutionEnvironment(DefaultDebugExecutor(), NodeJsRunConfiguration(project, interpreter, script.absolutePath), project)
  val handler = findRunner(DefaultDebugExecutor.EXECUTOR_ID, environment.runProfile)!!.execute(environment).blockingGet(30_000)!!.processHandler!!
  println("started: ${handler.commandLine}")
  // Waits up to 60 s for the session to stop; the exit code is read only when it stopped.
  val stopped = XDebuggerManager.getInstance(project).debugSessions.last().waitForStop(60_000)
  println(if (stopped) "session stopped, exit code ${handler.process.waitFor()}" else "still running")
}
