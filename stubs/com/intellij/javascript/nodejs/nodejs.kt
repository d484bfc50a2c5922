// Stand-in for the Node.js plug-in's command line helpers: the loopback address node listens on and the
// inspector-protocol mark on a debugged process.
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
