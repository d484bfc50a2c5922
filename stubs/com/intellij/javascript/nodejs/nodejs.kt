// Stand-in for the Node.js plug-in: run configuration and state of a local node program (started as a real
// process), debug state interfaces, the inspect-argument configurator, local interpreters, core library settings.
package com.intellij.javascript.nodejs

import com.intellij.execution.process.ProcessHandler
import com.intellij.javascript.nodejs.debug.NodeDebugCommandLineConfigurator

object NodeCommandLineUtil {
  @JvmStatic
  fun getNodeLoopbackAddress() = "127.0.0.1"

  /** The process speaks the inspector protocol (not the legacy debugger one). */
  @JvmStatic
  fun configureUseInspectorProtocol(@Suppress("UNUSED_PARAMETER") handler: ProcessHandler, @Suppress("UNUSED_PARAMETER") configurator: NodeDebugCommandLineConfigurator?) {}
}
