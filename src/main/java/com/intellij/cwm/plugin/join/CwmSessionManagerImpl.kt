/*
 * Limits guests per project and ends client sessions with a logged reason.
 */
package com.intellij.cwm.plugin.join

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.connection.GuestTerminationReasonsData
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

class CwmSessionManagerImpl : CwmSessionManager {
  companion object {
    const val MAX_GUESTS = 2
    private val LOG = logger<CwmSessionManagerImpl>()
  }

  /**
   * Counts connected users other than the local client; with two guests the count is 2 and the
   * limit of 2 is reached.
   */
  override fun isAtConcurrentGuestLimit(project: Project): Boolean =
    FollowMeManager.getInstance(project).connectedUsers.keys.count { it != ClientId.localId } >= MAX_GUESTS

  override fun disconnectClient(session: ClientSession, reason: GuestTerminationReasonsData) {
    LOG.info("Disconnecting ${session.clientId}: ${reason.reason}")
    // Logging comes first, since disposing the session ends the client's connection state.
    Disposer.dispose(session)
  }
}
