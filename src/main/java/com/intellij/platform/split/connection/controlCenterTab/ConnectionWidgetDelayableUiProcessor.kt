package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/** Holds the UI thread for the set delay once per tick, to try the client under a slow UI. */
class ConnectionWidgetDelayableUiProcessor(private val scope: CoroutineScope) {
  @Volatile
  private var delay: Duration = Duration.ZERO

  fun setDelay(delay: Duration) {
    this.delay = delay
  }

  fun launchUiDelaysProcessor() {
    scope.launch {
      while (isActive) {
        val hold = delay
        if (hold.isPositive()) {
          withContext(Dispatchers.EDT) { Thread.sleep(hold.inWholeMilliseconds) }
        }
        delay(TICK)
      }
    }
  }

  private companion object {
    val TICK = 500.milliseconds
  }
}

/** The delay for one side of the wire: a ping goes there and back. */
fun Duration.toTransportDelay(): Duration = this / 2
