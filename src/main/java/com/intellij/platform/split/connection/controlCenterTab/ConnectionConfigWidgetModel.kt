/*
 * Feeds the project's connection tab with the application-wide widget state, the shared wire
 * storage and the ping times of whichever client session is current when asked.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.core.wire.storage.Wire
import com.intellij.platform.split.connection.core.wire.storage.WireStorage
import com.intellij.util.application
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

/** The model of a project's connection tab. Members are getters: the base class reads them while it is constructed. */
class ConnectionConfigWidgetModel(project: Project) : ConnectionConfigInternalWidgetModel(project.lifetime, project) {
  override val componentState: ConnectionConfigurationWidgetState
    get() = service<ConnectionConfigurationWidgetService>().state

  override val wireStorage: WireStorage
    get() = service<WireStorage>()

  /**
   * With no wire for the current client it returns a new Property(0) that nothing else holds, so
   * that view stays at 0.
   */
  override fun getDirectPings(project: Project): IPropertyView<Int> = currentWire()?.directPings ?: Property(0)

  override fun getUiPings(project: Project): IPropertyView<Int> = currentWire()?.uiPings ?: Property(0)

  /**
   * Looked up on every call, so the result follows whichever session is current at that moment.
   */
  private fun currentWire(): Wire? =
    wireStorage.findEntry(ClientSessionsUtil.getCurrentSession(application).clientId)?.transport()?.wire()
}
