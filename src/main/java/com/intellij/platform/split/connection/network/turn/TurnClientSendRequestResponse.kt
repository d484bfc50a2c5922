/*
 * Suspends until the pending response future completes and returns its message; a failed future
 * makes await rethrow the failure.
 */
package com.intellij.platform.split.connection.network.turn

import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.future.await

import org.ice4j.message.Message

internal suspend fun TurnClient.sendRequestResponse(responseFuture: CompletableFuture<Message>): Message {
  return responseFuture.await()
}
