// Stand-in for the host platform's client sessions: the current session is the one of the current ClientId.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application

class ClientAppSession(val clientId: ClientId)

object ClientSessionsUtil {
  @JvmStatic
  fun getCurrentSession(application: Application): ClientAppSession =
    ClientAppSession(ClientId.getCurrentOrNull() ?: ClientId.localId)
}
