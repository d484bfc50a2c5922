/*
 * Posts information notifications to the Collaboration group for following events, some with a
 * Follow action.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel

object UserNotifications {
  const val GROUP_ID = "Collaboration"

  fun askForFollowOtherUser(project: Project, user: RdUserModel, force: Boolean, onAccept: () -> Unit) {
    // A forced request is accepted at once and then reported, with no choice offered.
    if (force) {
      onAccept()
      notify(project, "${user.name} made you follow them")
      return
    }
    // Otherwise onAccept runs only if the Follow action is clicked; an ignored notification
    // changes nothing.
    NotificationGroupManager.getInstance().getNotificationGroup(GROUP_ID)
      .createNotification("${user.name} asks you to follow them", NotificationType.INFORMATION)
      .addAction(DumbAwareAction.create("Follow") { onAccept() })
      .notify(project)
  }

  fun showFollowingRetargetNotification(project: Project, fromUser: RdUserModel, toUser: RdUserModel) {
    notify(project, "${fromUser.name} follows ${toUser.name}: following goes on to ${toUser.name}")
  }

  internal fun notify(project: Project, content: String) {
    NotificationGroupManager.getInstance().getNotificationGroup(GROUP_ID).createNotification(content, NotificationType.INFORMATION).notify(project)
  }
}
