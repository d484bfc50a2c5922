/*
 * Opens a project session for each of two guests and registers each with the follow-me manager
 * under a lifetime that ends when its session is disposed. It then checks the concurrent-guest
 * limit and what disconnecting a guest does.
 */
package com.intellij.cwm.plugin.join

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.connection.GuestTerminationReasonsData
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class CwmSessionManagerTest {
  @Test
  fun `guest limit counts connected guests, disconnecting ends the guest's session`() {
    val project = Project("sessions", ".")
    application.invokeAndWait {
      val fmm = FollowMeManager.getInstance(project)
      val manager = CwmSessionManager.getInstance(project)
      val sessions = listOf("g1", "g2").map { id ->
        ClientSessionsManager.openProjectSession(project, ClientId(id)).also { session ->
          val lifetime = LifetimeDefinition()
          // Ties the registration to the session, so disposing the session on disconnect also
          // unregisters the guest.
          Disposer.register(session) { lifetime.terminate() }
          fmm.registerUser(lifetime, session.clientId, id)
          // The limit is expected to be reached only once the second guest has joined.
          assertEquals(id == "g2", manager.isAtConcurrentGuestLimit(project))
        }
      }
      // Disconnecting the first guest must close its session and, through the disposer link, drop
      // it from the users, which frees a slot.
      manager.disconnectClient(sessions[0], GuestTerminationReasonsData("kicked"))
      assertFalse(fmm.users.containsKey(ClientId("g1")))
      assertNull(ClientSessionsManager.getProjectSession(project, ClientId("g1")))
      assertFalse(manager.isAtConcurrentGuestLimit(project))
      project.close()
    }
  }
}
