/*
 * Tests the JavaScript debug runner against a throwaway loopback HTTP server that serves one page
 * titled T1. withPage starts the server on a free port and gives the test body its URL and a latch
 * that is counted down on each request. It stops the server when the body returns or throws. The
 * run test only checks that the page gets fetched. The debug test takes the newest debug session,
 * waits for its connection to start, polls document.title in the attached page, and then stops the
 * session.
 */
package com.intellij.javascript.debugger.execution

import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.findRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebuggerManager
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class JavaScriptDebugRunnerTest {
  private val project = Project("test", ".")

  private fun <T> withPage(block: (String, CountDownLatch) -> T): T {
    val served = CountDownLatch(1)
    // Port 0 lets the system pick a free port, and the URL below reads that port back from
    // server.address after binding.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") {
      val body = "<html><head><title>T1</title></head></html>".toByteArray()
      it.sendResponseHeaders(200, body.size.toLong())
      it.responseBody.use { out -> out.write(body) }
      // The latch is counted down only after the body is written, so a released latch means the
      // page was fully served at least once.
      served.countDown()
    }
    server.start()
    try {
      return block("http://127.0.0.1:${server.address.port}/", served)
    }
    finally {
      server.stop(0)
    }
  }

  @Test
  fun `run opens the page in the browser`() = withPage { url, served ->
    val environment = ExecutionEnvironment(DefaultRunExecutor(), JavaScriptDebugConfiguration("page", url), project)
    // A plain run returns no content descriptor, so null is expected. The page request may arrive
    // after execute returns, which is why served is awaited separately.
    assertNull(findRunner(DefaultRunExecutor.EXECUTOR_ID, environment.runProfile)!!.execute(environment).blockingGet(10_000))
    assertTrue(served.await(20, TimeUnit.SECONDS))
  }

  @Test
  fun `debug attaches to the page and stops`() = withPage { url, _ ->
    val environment = ExecutionEnvironment(DefaultDebugExecutor(), JavaScriptDebugConfiguration("page", url, "Chromium"), project)
    val descriptor = findRunner(DefaultDebugExecutor.EXECUTOR_ID, environment.runProfile)!!.execute(environment).blockingGet(30_000)!!
    // last() takes the newest registered session, which is the one execute just started.
    val session = XDebuggerManager.getInstance(project).debugSessions.last()
    val connection = (session.debugProcess as JavaScriptDebugProcess).getConnection()
    val attached = CountDownLatch(1)
    // The vm!! below depends on this wait: the latch is released only by the connection's start
    // callback.
    connection.executeOnStart { attached.countDown() }
    assertTrue(attached.await(20, TimeUnit.SECONDS))
    val context = connection.vm!!.createEvaluateContext()
    var title: String? = null
    // The title is polled up to 100 times, 100 ms apart, so the page has roughly 10 s plus
    // evaluation time to reach the title T1.
    for (i in 1..100) {
      title = context.evaluate("document.title", null, false, null).blockingGet(5_000).value.valueString
      if (title == "T1") break
      Thread.sleep(100)
    }
    assertEquals("T1", title)
    session.stop()
    // Stopping the session must also end the descriptor's process within 10 s.
    assertTrue(descriptor.processHandler!!.waitFor(10_000))
  }

  @Test
  fun `engine and browser by name, engine id or default`() {
    // Four inputs all resolve to the browser named Chromium: an id string, the lower-case name
    // chrome, null, and the name Firefox.
    assertEquals("Chromium", JavaScriptDebugRunner.findEngineAndBrowser("98ca6316-2f89-46d9-a9e5-fa9e2b0625b3").second.name)
    assertEquals("Chromium", JavaScriptDebugRunner.findEngineAndBrowser("chrome").second.name)
    assertEquals("Chromium", JavaScriptDebugRunner.findEngineAndBrowser(null).second.name)
    assertEquals("Chromium", JavaScriptDebugRunner.findEngineAndBrowser("Firefox").second.name)
  }
}
