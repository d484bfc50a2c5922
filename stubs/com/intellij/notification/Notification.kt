// Stand-in for the host platform's notifications: notify() publishes to the project's message bus, where the host shows them.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val content: String, val type: NotificationType) {
  val actions = mutableListOf<AnAction>()

  fun addAction(action: AnAction): Notification = apply { actions += action }

  fun notify(project: Project) = project.messageBus.syncPublisher(Notifications.TOPIC).notify(this)
}

interface Notifications {
  fun notify(notification: Notification)

  companion object {
    @JvmField
    val TOPIC = Topic("notifications", Notifications::class.java)
  }
}
