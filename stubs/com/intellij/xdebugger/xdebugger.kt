// Stand-in for the host platform's debugger framework: a session ends with its process, and stopping it ends the process.
package com.intellij.xdebugger

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

abstract class XDebugProcess(val session: XDebugSession) {
  open val processHandler: ProcessHandler? get() = null

  open fun stop() {}
}

abstract class XDebugProcessStarter {
  abstract fun start(session: XDebugSession): XDebugProcess
}

interface XDebugSessionListener {
  fun sessionStopped() {}
}

/**
 * This is a class here, while the platform declares XDebugSession as an interface.
 */
class XDebugSession(val sessionName: String) {
  private val listeners = CopyOnWriteArrayList<XDebugSessionListener>()
  private val stopped = CountDownLatch(1)
  lateinit var debugProcess: XDebugProcess
    internal set
  lateinit var runContentDescriptor: RunContentDescriptor
    internal set
  /**
   * This is always null in this stub, while the platform's session returns the console it shows.
   */
  val consoleView: ConsoleView? = null

  val isStopped: Boolean get() = stopped.count == 0L

  fun addSessionListener(listener: XDebugSessionListener) {
    listeners.add(listener)
  }

  fun stop() {
    synchronized(this) {
      if (isStopped) return
      stopped.countDown()
    }
    debugProcess.stop()
    debugProcess.processHandler?.destroyProcess()
    listeners.forEach { it.sessionStopped() }
  }

  fun waitForStop(millis: Long): Boolean = stopped.await(millis, TimeUnit.MILLISECONDS)
}

/** Starts debug sessions: the session ends when its process does. */
class XDebuggerManager {
  val debugSessions = CopyOnWriteArrayList<XDebugSession>()

  fun startSession(environment: ExecutionEnvironment, starter: XDebugProcessStarter): XDebugSession {
    val session = XDebugSession(environment.runProfile.getName())
    val process = starter.start(session)
    session.debugProcess = process
    session.runContentDescriptor = RunContentDescriptor(session.sessionName, process.processHandler)
    debugSessions.add(session)
    process.processHandler?.let {
      it.addTerminationListener { session.stop() }
      it.startNotify()
    }
    return session
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): XDebuggerManager = project.service()
  }
}
