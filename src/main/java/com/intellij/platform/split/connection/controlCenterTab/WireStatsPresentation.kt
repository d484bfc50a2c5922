/*
 * Formats each client's wire state and byte rates, ordered by client id; each call resets every
 * wire's rate baseline.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.platform.split.connection.core.wire.storage.WireStorage

fun WireStorage.toTransportSpeedsString(): String = allEntries().joinToString("; ") { entry ->
  val wire = entry.transport().wire()
  val (sent, received) = wire.takeSpeeds()
  "${entry.clientId} ${wire.state().value}: up ${speedText(sent)}, down ${speedText(received)}"
}

/**
 * For example, 1536 gives "1.5 KB/s" and 1000 gives "1000 B/s".
 */
private fun speedText(bytesPerSecond: Long): String =
  if (bytesPerSecond < 1024) "$bytesPerSecond B/s" else String.format("%.1f KB/s", bytesPerSecond / 1024.0)
