// Stand-in for the host platform's JSON protocol support: requests, event types and an event map.
package org.jetbrains.jsonProtocol

import kotlinx.serialization.json.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A command: its method name and parameters; the result object is read into R. */
abstract class Request<R>(val methodName: String) {
  open val params: JsonObject get() = JsonObject(emptyMap())

  abstract fun readResult(result: JsonObject): R
}

/** An event: its method name and how its parameters are read. */
class EventType<T, READER>(val methodName: String, val read: (READER, JsonObject) -> T)

class EventMap<READER>(private val reader: READER) {
  private val handlers = ConcurrentHashMap<String, MutableList<(JsonObject) -> Unit>>()

  fun <T> add(type: EventType<T, READER>, handler: (T) -> Unit) {
    handlers.computeIfAbsent(type.methodName) { CopyOnWriteArrayList() }.add { handler(type.read(reader, it)) }
  }

  /** Dispatches one event to the handlers of its method. */
  fun handleEvent(method: String, params: JsonObject) {
    handlers[method]?.forEach { it(params) }
  }
}
