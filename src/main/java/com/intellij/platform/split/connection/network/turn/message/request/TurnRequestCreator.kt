package com.intellij.platform.split.connection.network.turn.message.request

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import org.ice4j.message.Message
import org.ice4j.stack.TransactionID

internal object TurnRequestCreator {
  private val logger = logger<TurnRequestCreator>()

  /** Builds a request with a fresh transaction id, which [build] gets too (a message encodes only with its id set). */
  fun create(name: String, build: (transactionId: ByteArray) -> Message): Message {
    val transactionId = TransactionID.createNewTransactionID().bytes
    val message = build(transactionId)
    message.setTransactionID(transactionId)
    logger.trace { "$name: ${message.messageType.code}" }
    return message
  }
}
