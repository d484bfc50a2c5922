/*
 * Names a STUN server by host and optional port; port 3478 is used when none is given.
 */
package com.intellij.platform.split.connection.network.quic

data class StunTurnUrl(val protocol: Protocol, val host: String, val port: Int? = null) {
  enum class Protocol { STUN }

  val portNotNull: Int get() = port ?: 3478

  override fun toString(): String = "${protocol.name.lowercase()}:$host:$portNotNull"
}
