/*
 * Reads the lifetime attribute from the given refresh message, applies it to the allocation, and
 * returns the message unchanged.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import org.ice4j.message.Message

internal suspend fun TurnClient.refreshAllocationRequest(message: Message): Message {
  updateAllocationLifetime(TurnAttributeCollector.getLifetime(message))

  return message
}
