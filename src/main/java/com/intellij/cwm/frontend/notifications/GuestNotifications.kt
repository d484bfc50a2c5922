/*
 * Shows a fixed "following stopped" message as an information notification in the Collaboration
 * group.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.openapi.project.Project

object GuestNotifications {
  fun showFollowingStoppedNotification(project: Project) {
    UserNotifications.notify(project, "Following stopped: the user you followed asked you to stop")
  }
}
