/*
 * Helpers for starting a Node.js debug session on a local port: one picks a free loopback port,
 * the other builds a Chrome-protocol debug process and attaches it to that address at once.
 */
package com.jetbrains.nodeJs

import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.javascript.nodejs.NodeCommandLineUtil
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.debugger.wip.WipLocalVmConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

/** A configuration that chooses its own debug address and may build its own debug process. */
interface NodeJSDebuggableConfiguration {
  /**
   * Lets a configuration build its own debug process; null is an allowed result.
   */
  fun createDebugProcess(address: InetSocketAddress, session: XDebugSession, executionResult: ExecutionResult?,
                         environment: ExecutionEnvironment): XDebugProcess?

  fun computeDebugAddress(state: RunProfileState): InetSocketAddress
}

/** A free port on the loopback address. */
@Suppress("UNUSED_PARAMETER")
fun computeDebugAddress(profile: RunProfile): InetSocketAddress {
  val host = NodeCommandLineUtil.getNodeLoopbackAddress()
  // Binding port 0 makes the OS pick a free port on that host; use closes the socket again, so
  // only the number is kept.
  return InetSocketAddress(host, ServerSocket(0, 1, InetAddress.getByName(host)).use { it.localPort })
}

@Suppress("UNUSED_PARAMETER")
fun createDebugProcess(address: InetSocketAddress, interpreter: NodeJsInterpreter?, session: XDebugSession,
                       fileFinder: NodeJSFileFinder, executionResult: ExecutionResult?): XDebugProcess =
  NodeChromeDebugProcess(session, fileFinder, WipLocalVmConnection(), executionResult).also { it.attachVm(address) }
