/*
 * Checks the notice placed in the header of tool windows whose backend mode is UNSUPPORTED while a
 * guest follows the host. A user model with one guest is bound to the thin-client user manager.
 * Adding or removing that guest in the model's followers map drives the headers, which `headers`
 * reads back as one flag per id in `ids`. Closing a notice hides it until the project session
 * ends, and the end of the session clears the client property that records the dismissal.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.cwm.frontend.users.ThinClientUserManager
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rdserver.toolWindow.BackendToolWindowMode
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import javax.swing.JButton
import javax.swing.JLabel

class BackendToolwindowUnsupportedNotificationTrackerTest {
  private val project = Project("notice", ".")
  private val ids = listOf("t.unsupported", "t.supported", "t.later")
  private val windows = ToolWindowManager.getInstance(project)

  private fun decorator(id: String) = (windows.getToolWindow(id) as ToolWindowEx).decorator as InternalDecoratorImpl

  /**
   * One flag per window, in `ids` order: true when its decorator currently has a header component.
   */
  private fun headers() = ids.map { decorator(it).headerComponent != null }

  @Test
  fun `unsupported windows get a notice while someone follows, close dismisses it until the session ends`() {
    // The supported window keeps its default mode and must never get a notice; the other two are
    // marked unsupported before they are registered.
    listOf("t.unsupported", "t.later").forEach { BackendToolWindowModeProvider.modes[it] = BackendToolWindowMode.UNSUPPORTED }
    ids.forEach { windows.registerToolWindow(it) }
    val model = UserModel()
    val guest = RdUserModel(RdUserId("g1"), "guest", 1)
    model.userProperties[guest.userId] = RdUserProperties()
    model.users[guest.userId] = guest
    val manager = UserManager.getInstance(project) as ThinClientUserManager
    application.invokeAndWait {
      // Only two windows are shown before binding; the third stays hidden to test that a notice
      // also appears when an unsupported window is shown later.
      windows.getToolWindow("t.unsupported")!!.show()
      windows.getToolWindow("t.supported")!!.show()
      project.open()
      manager.bindWithModel(model)
    }
    application.invokeAndWait {
      assertTrue(manager.sessionEnabled.value)
      // Adding a follower gives a notice only to the visible unsupported window.
      model.followers[guest.userId] = guest.userId
      assertEquals(listOf(true, false, false), headers())
      val header = decorator("t.unsupported").headerComponent!!
      assertEquals("Users who follow you do not see this tool window", header.components.filterIsInstance<JLabel>().single().text)
      windows.getToolWindow("t.later")!!.show()
      assertEquals(listOf(true, false, true), headers())
      // Clicking the notice's only button removes that notice, while the later window keeps its
      // own.
      header.components.filterIsInstance<JButton>().single().doClick()
      assertEquals(listOf(false, false, true), headers())
      model.followers.remove(guest.userId)
      assertEquals(listOf(false, false, false), headers())
      // Following again restores only the later window's notice, because the dismissal is stored
      // in the decorator's client property under KEY.
      model.followers[guest.userId] = guest.userId
      assertEquals(listOf(false, false, true), headers())
      val key = BackendToolwindowUnsupportedNotificationTracker.KEY
      assertEquals(true, ClientProperty.get(decorator("t.unsupported"), key))
      project.close()
      // Ending the session clears the dismissal flag.
      assertNull(ClientProperty.get(decorator("t.unsupported"), key))
    }
  }
}
