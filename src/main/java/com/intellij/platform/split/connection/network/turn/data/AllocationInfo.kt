/*
 * Tracks how old a TURN grant and a channel binding are, by the local clock from creation.
 */
package com.intellij.platform.split.connection.network.turn.data

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.net.InetSocketAddress

/** An allocation granted for [seconds]; its [lifetime] ends when the grant expires or a newer grant replaces it. */
internal class AllocationInfo(val relayedAddress: InetSocketAddress, val seconds: Int, parent: Lifetime) {
  private val grantedAt = System.currentTimeMillis()
  private val definition = parent.createNested()
  val lifetime: Lifetime get() = definition.lifetime

  /**
   * Due at half the grant: 600 seconds gives 300000 ms.
   */
  val isRefreshRequired: Boolean get() = System.currentTimeMillis() - grantedAt >= seconds * 500L

  init {
    // The expiry timer runs in the parent's scope, so it outlives replaced() but stops when the
    // parent ends.
    parent.coroutineScope.launch {
      delay(seconds * 1000L)
      definition.terminate()
    }
  }

  fun replaced() = definition.terminate()
}

internal class ChannelBinding(val channelNumber: Char, val peerAddress: InetSocketAddress) {
  private val boundAt = System.currentTimeMillis()

  /**
   * Due 240000 ms, that is four minutes, after binding.
   */
  val isRefreshRequired: Boolean get() = System.currentTimeMillis() - boundAt >= 240_000
}
