package com.intellij.cwm.frontend.users

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.thinclient.unattendedHost.UnattendedHostSession

/** Asks the controlled unattended host to disconnect [user]. */
internal fun createKickAction(session: UnattendedHostSession, user: RdUserModel): AnAction =
  DumbAwareAction.create("Disconnect ${user.name}") { session.kickUser.fire(user.userId) }
