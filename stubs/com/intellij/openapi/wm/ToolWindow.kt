// Stand-in for the host platform's tool windows: the manager registers them; a window gets its content when first shown, and showing publishes toolWindowShown.
package com.intellij.openapi.wm

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.content.ContentManager
import javax.swing.JComponent

interface ToolWindow {
  val id: String
  val contentManagerIfCreated: ContentManager?

  fun show()
}

class ToolWindowManager(private val project: Project) {
  private val windows = LinkedHashMap<String, ToolWindow>()

  val toolWindowIds: Array<String> get() = windows.keys.toTypedArray()

  fun getToolWindow(id: String): ToolWindow? = windows[id]

  /**
   * A repeated id silently replaces the earlier window here, while the platform's manager rejects
   * an id that is already registered.
   */
  fun registerToolWindow(id: String): ToolWindow = Window(id).also { windows[id] = it }

  private inner class Window(override val id: String) : ToolWindowEx {
    override var contentManagerIfCreated: ContentManager? = null
    override val decorator: JComponent = InternalDecoratorImpl()

    override fun show() {
      if (contentManagerIfCreated == null) contentManagerIfCreated = ContentManager()
      project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowShown(this)
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}
