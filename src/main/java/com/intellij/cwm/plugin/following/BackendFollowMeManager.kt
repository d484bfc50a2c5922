/*
 * Backend follow manager bound to the project lifetime: it registers the host user on
 * construction, checks the dispatch thread through the application, and notifies about retargeted
 * following.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.util.lifetime

class BackendFollowMeManager(private val project: Project) : FollowMeManager(project.lifetime) {
  init {
    initializeHostUser(project.lifetime)
  }

  override fun assertIsDispatchThread() = application.assertIsDispatchThread()

  override fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel) {
    // whomUser is named as the follower and the transitively followed user as the new target.
    UserNotifications.showFollowingRetargetNotification(project, whomUser, getUser(transitiveFollowId))
  }
}
