package com.jetbrains.nodeJs

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.javascript.debugger.CommandLineDebugConfigurator
import com.intellij.util.text.SemVer
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Makes node load the debug connector through NODE_OPTIONS: the connector opens the inspector and reports it to
 * [publishPort], through [interpreterPath] as the helper node when one is known.
 */
class NodeOptionsVariableDebugConfigurator(private val publishPort: Int, private val connectorPath: String,
                                           private val version: SemVer?, private val interpreterPath: String?) : CommandLineDebugConfigurator() {
  private val gatewayPromise: Promise<NodeDebugConnectionGateway> by lazy { resolvedPromise(NodeDebugConnectionGateway()) }

  fun getDebugConnectionGatewayPromise(): Promise<NodeDebugConnectionGateway> = gatewayPromise

  override fun configureCommandLine(commandLine: GeneralCommandLine) {
    // Node before 12 reads NODE_OPTIONS without quotes.
    val path = if (version != null && !version.isGreaterOrEqualThan(12, 0, 0)) connectorPath else "\"$connectorPath\""
    val options = commandLine.environment["NODE_OPTIONS"] ?: System.getenv("NODE_OPTIONS")
    commandLine.environment["NODE_OPTIONS"] = listOfNotNull(options?.takeIf { it.isNotBlank() }, "--require $path").joinToString(" ")
    commandLine.environment[PUBLISH_PORT] = publishPort.toString()
    interpreterPath?.let { commandLine.environment[HELPER_NODE] = it }
  }

  companion object {
    const val PUBLISH_PORT = "NODE_DEBUG_CONNECTOR_PORT"
    const val HELPER_NODE = "NODE_DEBUG_CONNECTOR_NODE"
  }
}

/** The way from the debugger to the reported inspector ports: a local node needs nothing forwarded. */
class NodeDebugConnectionGateway {
  interface Listener {
    fun gatewayShutdown()
  }

  private val listeners = CopyOnWriteArrayList<Listener>()

  fun addListener(listener: Listener) {
    listeners.add(listener)
  }

  fun shutdown() {
    listeners.forEach { it.gatewayShutdown() }
    listeners.clear()
  }
}
