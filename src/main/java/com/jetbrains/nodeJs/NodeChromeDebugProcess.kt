/*
 * Debugs node processes over the Chrome debugging protocol. attachVm opens one connection per
 * reported address; initVm turns on the runtime and debugger domains, skips the start-up pause and
 * lets a waiting program run; and stop() closes every connection. NodeJSFileFinder maps the file
 * URLs node reports to local files.
 */
package com.jetbrains.nodeJs

import com.intellij.execution.ExecutionResult
import com.intellij.execution.process.ProcessHandler
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.LOG
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.debugger.wip.WipLocalVmConnection
import org.jetbrains.wip.SKIP_FIRST_PAUSE
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.debugger.PausedEventData
import org.jetbrains.wip.protocol.debugger.Resume
import org.jetbrains.wip.protocol.runtime.ExecutionContextDestroyedEventData
import org.jetbrains.wip.protocol.runtime.RunIfWaitingForDebugger
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.wip.protocol.debugger.Enable as DebuggerEnable
import org.jetbrains.wip.protocol.runtime.Enable as RuntimeEnable

/** Debugs a node process and every node process it starts that reports itself (one connection each). */
class NodeChromeDebugProcess(session: XDebugSession, finder: DebuggableFileFinder, connection: WipLocalVmConnection,
                             private val executionResult: ExecutionResult?) : JavaScriptDebugProcess(session, finder, connection) {
  private val connections = CopyOnWriteArrayList<WipLocalVmConnection>()
  /**
   * Set by the first attachVm, which reuses the connection the process was built with; each later
   * call makes a new one.
   */
  private val firstAttached = AtomicBoolean()

  override val processHandler: ProcessHandler? get() = executionResult?.processHandler

  fun attachVm(address: InetSocketAddress) {
    val connection = if (firstAttached.compareAndSet(false, true)) getConnection() else WipLocalVmConnection()
    connections.add(connection)
    // The connection is added to the list and given its setup before open(); a failed open is only
    // logged, and stop() still closes that connection.
    connection.executeOnStart { initVm(it as WipVm, connection) }
    connection.open(address).onError { LOG.warn("Cannot attach to $address: $it") }
  }

  private fun initVm(vm: WipVm, connection: WipLocalVmConnection) {
    val commandProcessor = vm.commandProcessor
    commandProcessor.eventMap.add(PausedEventData.TYPE) {
      // The program's start is no stop for the user: node waits there only until the debugger is attached.
      if (it.reason() == "Break on start" || vm.getUserData(SKIP_FIRST_PAUSE) == true) {
        vm.putUserData(SKIP_FIRST_PAUSE, null)
        commandProcessor.send(Resume())
      }
    }
    // Node keeps running after the program's end until the debugger leaves.
    commandProcessor.eventMap.add(ExecutionContextDestroyedEventData.TYPE) { connection.close() }
    commandProcessor.send(RuntimeEnable())
    // RunIfWaitingForDebugger is sent only after the debugger domain's enable is answered, so a
    // program waiting for the debugger resumes with debugger events already on.
    commandProcessor.send(DebuggerEnable()).thenAsync { commandProcessor.send(RunIfWaitingForDebugger()) }
  }

  override fun stop() {
    connections.forEach { it.close() }
  }
}

/** The local file of a file URL or path that node reports. */
class NodeJSFileFinder(@Suppress("unused") private val project: Project) : DebuggableFileFinder {
  override fun findFile(url: Url): VirtualFile? {
    val text = url.toExternalForm()
    return LocalFileSystem.getInstance().findFileByPath(if (text.startsWith("file:")) URI(text).path else text)
  }
}
