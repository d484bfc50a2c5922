/*
 * Tracks a connection from connecting through established to closed or failed, with helpers that
 * ask whether it still runs or can be read.
 */
package com.intellij.platform.split.connection.state

import com.jetbrains.rd.util.reactive.Property

sealed class ConnectionState {
  override fun toString(): String = javaClass.simpleName
}

object ConnectingState : ConnectionState()

object EstablishedState : ConnectionState()

object ClosedState : ConnectionState()

class FailedState(val cause: Throwable) : ConnectionState() {
  override fun toString(): String = "FailedState($cause)"
}

/** A connection's state; once closed or failed it stays so. */
class ConnectionStateProperty : Property<ConnectionState>(ConnectingState) {
  @Synchronized
  fun trySet(state: ConnectionState) {
    // The check and the write share the lock, so racing trySet calls can't replace a final state:
    // after ClosedState, trySet(EstablishedState) is ignored.
    if (value !is ClosedState && value !is FailedState) value = state
  }

  companion object {
    fun isRunning(property: ConnectionStateProperty): Boolean = property.value == ConnectingState || property.value == EstablishedState

    fun isReadable(property: ConnectionStateProperty): Boolean = property.value == EstablishedState
  }
}
