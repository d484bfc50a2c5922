// Stand-in for the backend's tool-window modes: a table from tool-window id to mode that the host fills; supported by default.
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import java.util.concurrent.ConcurrentHashMap

enum class BackendToolWindowMode(val isUnsupported: Boolean) { SUPPORTED(false), UNSUPPORTED(true) }

object BackendToolWindowModeProvider {
  val modes = ConcurrentHashMap<String, BackendToolWindowMode>()

  fun getBackendToolWindowMode(id: String, session: ClientProjectSession): BackendToolWindowMode = modes[id] ?: BackendToolWindowMode.SUPPORTED
}
