// Stand-in for the host platform's ProcessHandler: a started process whose output is collected (and echoed,
// the stand-in console) and whose end is reported.
package com.intellij.execution.process

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class ProcessHandler(val process: Process, val commandLine: String, private val echo: Boolean = true) {
  val output = StringBuffer()
  private val terminationListeners = CopyOnWriteArrayList<(Int) -> Unit>()
  @Volatile
  private var started = false

  /**
   * True as soon as the OS process exits, before the listeners run. The platform's ProcessHandler
   * reports termination only after notifying them.
   */
  val isProcessTerminated: Boolean get() = !process.isAlive

  fun addTerminationListener(listener: (Int) -> Unit) {
    terminationListeners.add(listener)
  }

  fun startNotify() {
    if (started) return
    started = true
    val readers = listOf(process.inputStream, process.errorStream).map { stream ->
      thread(isDaemon = true) {
        stream.bufferedReader().forEachLine { line ->
          output.append(line).append('\n')
          if (echo) println(line)
        }
      }
    }
    thread(isDaemon = true) {
      val code = process.waitFor()
      readers.forEach { it.join() }
      terminationListeners.forEach { it(code) }
    }
  }

  fun destroyProcess() {
    process.destroy()
  }

  fun waitFor(millis: Long): Boolean = process.waitFor(millis, java.util.concurrent.TimeUnit.MILLISECONDS)
}
