package com.intellij.platform.split.connection.network.quic

data class StunTurnUrl(val protocol: Protocol, val host: String, val port: Int? = null) {
  enum class Protocol(val secure: Boolean) { STUN(false), STUNS(true), TURN(false), TURNS(true) }

  val portNotNull: Int get() = port ?: if (protocol.secure) 5349 else 3478

  override fun toString(): String = "${protocol.name.lowercase()}:$host:$portNotNull"
}
