/*
 * Holds the widget's state and an on/off flag; each change of the flag is published on the
 * application message bus to every subscriber of TOPIC.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.util.application
import com.intellij.util.messages.Topic

class ConnectionConfigurationWidgetService {
  val state: ConnectionConfigurationWidgetState = ConnectionConfigurationWidgetState()

  @Volatile
  var isEnabled: Boolean = false
    set(value) {
      // Setting the same value again publishes nothing.
      if (field == value) return
      field = value
      // Listeners run synchronously on the setter's thread.
      application.messageBus.syncPublisher(ConnectionConfigurationWidgetInternalListener.TOPIC).onStateChanged(value)
    }
}

interface ConnectionConfigurationWidgetInternalListener {
  fun onStateChanged(state: Boolean)

  companion object {
    val TOPIC: Topic<ConnectionConfigurationWidgetInternalListener> =
      Topic.create("connection configuration widget state", ConnectionConfigurationWidgetInternalListener::class.java)
  }
}
