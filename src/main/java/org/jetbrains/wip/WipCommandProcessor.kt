/*
 * Pairs outgoing commands with their responses by numeric id. send stores a callback under a fresh
 * id before the message goes out. processIncomingMessage removes and runs that callback when a
 * message with the id arrives, and routes messages without an id to eventMap as events. close
 * fails all callbacks still pending.
 */
package org.jetbrains.wip

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.jsonProtocol.EventMap
import org.jetbrains.jsonProtocol.Request
import org.jetbrains.wip.protocol.ProtocolResponseReader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Sends commands as JSON messages through [transport] and settles each promise with the response of the same id. */
class WipCommandProcessor(private val transport: (String) -> Unit) {
  val eventMap = EventMap(ProtocolResponseReader())
  private val lastId = AtomicInteger()
  /**
   * Callbacks take the result object or an error text; removing before invoking makes each run at
   * most once.
   */
  private val pending = ConcurrentHashMap<Int, (JsonObject?, String?) -> Unit>()

  fun <R> send(request: Request<R>): Promise<R> {
    val id = lastId.incrementAndGet()
    val promise = AsyncPromise<R>()
    pending[id] = { result, error ->
      if (error != null) promise.setError(error)
      else try {
        // A response without a result is read as an empty object.
        promise.setResult(request.readResult(result ?: JsonObject(emptyMap())))
      }
      catch (e: Exception) {
        promise.setError(e)
      }
    }
    // If the transport throws, the callback is removed so the promise is not left waiting.
    try {
      transport(buildJsonObject {
        put("id", id)
        put("method", request.methodName)
        put("params", request.params)
      }.toString())
    }
    catch (e: Exception) {
      pending.remove(id)
      promise.setError(e)
    }
    return promise
  }

  fun processIncomingMessage(text: String) {
    val message = Json.parseToJsonElement(text).jsonObject
    val id = (message["id"] as? JsonPrimitive)?.intOrNull
    if (id == null) {
      eventMap.handleEvent((message["method"] as JsonPrimitive).content, message["params"]?.jsonObject ?: JsonObject(emptyMap()))
      return
    }
    val error = message["error"]?.jsonObject
    // An error without a string message is reported as its JSON text; a response whose id is not
    // pending is ignored.
    pending.remove(id)?.invoke(message["result"]?.jsonObject, error?.let { (it["message"] as? JsonPrimitive)?.content ?: it.toString() })
  }

  /** Rejects every command still waiting for its response. */
  fun close() {
    pending.keys.toList().forEach { pending.remove(it)?.invoke(null, "Connection closed") }
  }
}
