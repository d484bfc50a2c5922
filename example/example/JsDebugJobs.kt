package example

import com.intellij.execution.Executor
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.findRunner
import com.intellij.execution.runners.ExecutionEnvironment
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

private val project = Project("example", System.getProperty("user.dir"))

private fun freePort() = ServerSocket(0).use { it.localPort }

/** Starts node on the script in the global scope, under the inspector, and keeps it alive. */
fun wipEval(args: List<String>) {
  val script = File(args.firstOrNull() ?: usage("no script given"))
  if (!script.isFile) usage("no such script: $script")
  if (args.size < 2) usage("no expression given")
  val port = freePort()
  val loader = "require('vm').runInThisContext(require('fs').readFileSync(process.argv[1], 'utf8'), {filename: process.argv[1]}); setInterval(() => {}, 1 << 30)"
  val node = ProcessBuilder("node", "--inspect=127.0.0.1:$port", "-e", loader, script.absolutePath).redirectErrorStream(true).start()
  try {
    val vm = WipLocalVmConnection().open(InetSocketAddress("127.0.0.1", port)).blockingGet(15_000) as WipVm
    val context = vm.createEvaluateContext()
    for (expression in args.drop(1)) {
      val result = context.evaluate(expression, null, false, project).blockingGet(10_000)
      println("$expression => ${if (result.wasThrown) "threw " else ""}${result.value.type} ${result.value.valueString}")
      val function = result.value as? FunctionValue ?: continue
      val resolved = function.resolve().blockingGet(10_000)
      println("  defined at line ${resolved.getOpenParenLine() + 1}, column ${resolved.getOpenParenColumn() + 1}")
    }
    context.releaseObjects()
  }
  finally {
    node.destroy()
  }
}

/** Serves the page's directory on loopback, opens the page in Chromium and prints what the network manager still tracks. */
fun wipNetwork(args: List<String>) {
  val page = File(args.singleOrNull() ?: usage("one HTML file expected"))
  if (!page.isFile) usage("no such page: $page")
  val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  server.createContext("/") { exchange ->
    val file = File(page.absoluteFile.parentFile, exchange.requestURI.path.removePrefix("/"))
    val body = if (file.isFile) file.readBytes() else null
    exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
    exchange.responseBody.use { out -> body?.let { out.write(it) } }
  }
  server.start()
  val browser = WebBrowserManager.getInstance().getFirstBrowser(com.intellij.ide.browsers.BrowserFamily.CHROME)
  val (chromium, address) = ChromiumLauncher.start(browser)
  try {
    val vm = WipLocalVmConnection().open(address).blockingGet(15_000) as WipVm
    val requests = mutableListOf<Pair<String, String>>()
    val loaded = CountDownLatch(1)
    vm.commandProcessor.eventMap.add(RequestWillBeSentEventData.TYPE) { synchronized(requests) { requests.add(it.requestId() to it.request().url()) } }
    vm.commandProcessor.eventMap.add(LoadEventFiredEventData.TYPE) { loaded.countDown() }
    vm.commandProcessor.send(Navigate("http://127.0.0.1:${server.address.port}/${page.name}"))
    if (!loaded.await(15, TimeUnit.SECONDS)) println("the page did not finish loading")
    for ((id, url) in synchronized(requests) { requests.toList() }) {
      val info = vm.networkManager!!.retrieveRequest(id)
      println(when {
        info == null -> "$url: complete, no longer tracked"
        info.failed -> "$url: failed (${info.failDescription}), initiator ${info.initiator.type()}"
        else -> "$url: no response yet"
      })
      if (info != null) println("  asked again: ${vm.networkManager!!.retrieveRequest(id) ?: "gone"}")
    }
  }
  finally {
    chromium.destroyProcess()
    server.stop(0)
  }
}

private fun environment(executor: Executor, args: List<String>): ExecutionEnvironment {
  val url = args.firstOrNull { !it.startsWith("--") } ?: usage("no URL given")
  val browser = args.indexOf("--browser").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) ?: usage("--browser needs a name or id") }
  val (engine, chosen) = JavaScriptDebugRunner.findEngineAndBrowser(browser).let { it.first to it.second }
  println("engine ${engine.id}, browser $chosen")
  return ExecutionEnvironment(executor, JavaScriptDebugConfiguration(url, url, browser), project)
}

fun jsRun(args: List<String>) {
  val environment = environment(DefaultRunExecutor(), args)
  val runner = findRunner(DefaultRunExecutor.EXECUTOR_ID, environment.runProfile) ?: error("no runner")
  val descriptor = runner.execute(environment).blockingGet(10_000)
  println("descriptor: $descriptor (the browser shows the page:)")
  ProcessHandle.current().children().forEach { it.onExit().get(30, TimeUnit.SECONDS) }
}

fun jsDebug(args: List<String>) {
  val environment = environment(DefaultDebugExecutor(), args)
  val runner = findRunner(DefaultDebugExecutor.EXECUTOR_ID, environment.runProfile) ?: error("no runner")
  val descriptor = runner.execute(environment).blockingGet(30_000)!!
  println("debug session started: ${descriptor.displayName}")
  val session = XDebuggerManager.getInstance(project).debugSessions.last()
  val vm = (session.debugProcess as JavaScriptDebugProcess).getConnection().executeOnStartVm()
  val context = vm.createEvaluateContext()
  val loaded = "document.readyState == 'complete' && location.href != 'about:blank'"
  for (i in 1..100) {
    if (context.evaluate(loaded, null, false, null).blockingGet(5_000).value.valueString == "true") break
    Thread.sleep(100)
  }
  for (expression in listOf("location.href", "document.title", "document.getElementById('greeting')?.textContent")) {
    println("$expression => ${context.evaluate(expression, null, false, project).blockingGet(5_000).value.valueString}")
  }
  session.stop()
  println("session stopped")
}

private fun WipLocalVmConnection.executeOnStartVm(): WipVm {
  val latch = CountDownLatch(1)
  executeOnStart { latch.countDown() }
  if (!latch.await(20, TimeUnit.SECONDS)) error("not attached")
  return vm!!
}

/** Debugs a node program to its end through the Node.js debug runner. */
fun nodeDebug(args: List<String>) {
  val script = File(args.firstOrNull { !it.startsWith("--") } ?: usage("no script given"))
  if (!script.isFile) usage("no such script: $script")
  if ("--node-options" in args) System.setProperty("js.debugger.use.node.options", "true")
  val interpreter = NodeJsLocalInterpreterManager.getInstance().detectMostRelevant() ?: usage("node is not on the PATH")
  val environment = ExecutionEnvironment(DefaultDebugExecutor(), NodeJsRunConfiguration(project, interpreter, script.absolutePath), project)
  val runner = findRunner(DefaultDebugExecutor.EXECUTOR_ID, environment.runProfile) ?: error("no runner")
  val descriptor = runner.execute(environment).blockingGet(30_000)!!
  println("started: ${descriptor.processHandler!!.commandLine}")
  val session = XDebuggerManager.getInstance(project).debugSessions.last()
  println(if (session.waitForStop(60_000)) "session stopped, exit code ${descriptor.processHandler!!.process.waitFor()}" else "still running")
}
