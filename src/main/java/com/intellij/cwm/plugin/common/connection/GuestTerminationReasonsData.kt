/*
 * Wraps the free-text reason that CwmSessionManagerImpl logs when it disconnects a client.
 */
package com.intellij.cwm.plugin.common.connection

data class GuestTerminationReasonsData(val reason: String)
