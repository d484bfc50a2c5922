// Stand-in for the thin client's control of an unattended host: the controlled host's session, when there is one; the host answers kick requests.
package com.jetbrains.thinclient.unattendedHost

import com.intellij.openapi.components.service
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

class ThinClientUnattendedHostControlHost {
  val session: IProperty<UnattendedHostControlSession?> = Property(null)

  companion object {
    fun getInstance(): ThinClientUnattendedHostControlHost = service()
  }
}

class UnattendedHostControlSession(val model: UnattendedHostControlModel?)

class UnattendedHostControlModel {
  val session: IProperty<UnattendedHostSession?> = Property(null)
}

class UnattendedHostSession {
  val kickUser = Signal<RdUserId>()
}
