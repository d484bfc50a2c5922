// Stand-in for the host platform's client sessions: one session per user and project, the local one made on first use; disposing a session ends it.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap

interface ClientSession : Disposable {
  val clientId: ClientId
}

interface ClientProjectSession : ClientSession

object ClientSessionsManager {
  private val sessions = ConcurrentHashMap<Pair<Project, ClientId>, ClientProjectSession>()

  @JvmStatic
  fun getProjectSession(project: Project, clientId: ClientId): ClientProjectSession? =
    if (clientId == ClientId.localId) sessions[project to clientId] ?: openProjectSession(project, clientId) else sessions[project to clientId]

  /** A user joins [project]: the session lasts until it or the project is disposed. */
  @JvmStatic
  fun openProjectSession(project: Project, clientId: ClientId): ClientProjectSession {
    val session = object : ClientProjectSession {
      override val clientId = clientId
      override fun dispose() {
        sessions.remove(project to clientId)
      }
    }
    check(sessions.putIfAbsent(project to clientId, session) == null) { "$clientId already has a session" }
    Disposer.register(project, session)
    return session
  }
}
