/*
 * Declares a per-project guest-session contract, with a companion lookup that resolves whatever
 * implementation the project registers.
 */
package com.intellij.cwm.plugin.join

import com.intellij.cwm.plugin.common.connection.GuestTerminationReasonsData
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.project.Project

/** Project-scoped service for tracking and disconnecting active guest sessions. */
interface CwmSessionManager {
  companion object {
    /**
     * Throws serviceNotFoundError rather than returning null when the project has no registered
     * implementation, so callers always get a usable instance.
     */
    fun getInstance(project: Project): CwmSessionManager =
      project.getService(CwmSessionManager::class.java) ?: throw serviceNotFoundError(project, CwmSessionManager::class.java)
  }

  fun isAtConcurrentGuestLimit(project: Project): Boolean

  /** Disconnects [session] with [reason]. */
  fun disconnectClient(session: ClientSession, reason: GuestTerminationReasonsData)
}
