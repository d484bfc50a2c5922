/*
 * Holds process-wide connection timeouts. Each starts at its default and changes only through its
 * setter, and the volatile fields let a value set on one thread be seen by readers on other
 * threads.
 */
package com.intellij.platform.split.connection.config.settings.timeouts

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

object ConnectionTimeouts {
  val defaultReadConnectionIdleTime: Duration = 30.seconds
  val defaultPingInterval: Duration = 5.seconds
  val defaultLifetimeTerminationDelay: Duration = 10.seconds

  @Volatile
  var readConnectionIdleTime: Duration = defaultReadConnectionIdleTime
    private set

  @Volatile
  var pingInterval: Duration = defaultPingInterval
    private set

  @Volatile
  var lifetimeTerminationDelay: Duration = defaultLifetimeTerminationDelay
    private set

  /**
   * There is no range check, so zero or negative durations are stored as given.
   */
  fun setReadConnectionIdleTime(value: Duration) {
    readConnectionIdleTime = value
  }

  fun setPingInterval(value: Duration) {
    pingInterval = value
  }

  fun setLifetimeTerminationDelay(value: Duration) {
    lifetimeTerminationDelay = value
  }
}
