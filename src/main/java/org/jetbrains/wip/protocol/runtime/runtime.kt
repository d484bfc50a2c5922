/*
 * Runtime domain messages. RemoteObjectValue reads a remote object's type, id and value. The
 * evaluate and callFunctionOn requests build their params and read a RemoteObjectResult, and
 * getProperties reads internal properties. Plain commands enable the domain, release an object
 * group or let a waiting debuggee run.
 */
package org.jetbrains.wip.protocol.runtime

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.jetbrains.jsonProtocol.Request
import org.jetbrains.wip.protocol.Command
import org.jetbrains.wip.protocol.eventType
import org.jetbrains.wip.protocol.str
import org.jetbrains.wip.protocol.toPlain

class RemoteObjectValue(private val json: JsonObject) {
  /**
   * Values of the protocol's type field, upper-cased to match; an unknown type makes type() throw.
   */
  enum class Type { OBJECT, FUNCTION, UNDEFINED, STRING, NUMBER, BOOLEAN, SYMBOL, BIGINT }

  fun type(): Type = Type.valueOf(json.str("type")!!.uppercase())

  fun subtype(): String? = json.str("subtype")

  fun objectId(): String? = json.str("objectId")

  fun description(): String? = json.str("description")

  fun unserializableValue(): String? = json.str("unserializableValue")

  /**
   * The value as plain Kotlin data through toPlain; null when absent.
   */
  fun value(): Any? = json["value"]?.let(::toPlain)
}

/** The result of Runtime.evaluate and Runtime.callFunctionOn. */
class RemoteObjectResult(json: JsonObject) {
  /**
   * Read eagerly, so a response without a result fails when it is constructed.
   */
  private val result = RemoteObjectValue(json["result"]!!.jsonObject)
  val exceptionDetails: JsonObject? = json["exceptionDetails"]?.jsonObject

  fun result() = result
}

class Evaluate(expression: String, objectGroup: String?, awaitPromise: Boolean) : Request<RemoteObjectResult>("Runtime.evaluate") {
  override val params = buildJsonObject {
    put("expression", expression)
    // The group is sent only when given; objects in one group are freed together by
    // releaseObjectGroup.
    objectGroup?.let { put("objectGroup", it) }
    // With awaitPromise set, the response carries the promise's settled value rather than the
    // promise.
    put("awaitPromise", awaitPromise)
  }

  override fun readResult(result: JsonObject) = RemoteObjectResult(result)
}

class CallFunctionOn(functionDeclaration: String, objectId: String, arguments: List<JsonObject> = emptyList(), objectGroup: String? = null)
  : Request<RemoteObjectResult>("Runtime.callFunctionOn") {
  override val params = buildJsonObject {
    put("functionDeclaration", functionDeclaration)
    put("objectId", objectId)
    // Arguments are sent in order and bind to the function's parameters by position.
    putJsonArray("arguments") { arguments.forEach { add(it) } }
    objectGroup?.let { put("objectGroup", it) }
  }

  override fun readResult(result: JsonObject) = RemoteObjectResult(result)
}

class InternalPropertyDescriptor(private val json: JsonObject) {
  fun name(): String = json.str("name")!!

  /**
   * Null when the descriptor has no value object.
   */
  val value: RemoteObjectValue? get() = json["value"]?.jsonObject?.let(::RemoteObjectValue)
}

class GetPropertiesResult(json: JsonObject) {
  /**
   * Null when the response has no internalProperties array.
   */
  val internalProperties: List<InternalPropertyDescriptor>? =
    json["internalProperties"]?.jsonArray?.map { InternalPropertyDescriptor(it.jsonObject) }
}

class GetProperties(objectId: String, ownProperties: Boolean) : Request<GetPropertiesResult>("Runtime.getProperties") {
  override val params = buildJsonObject {
    put("objectId", objectId)
    put("ownProperties", ownProperties)
  }

  override fun readResult(result: JsonObject) = GetPropertiesResult(result)
}

class ReleaseObjectGroup(objectGroup: String) : Command("Runtime.releaseObjectGroup", JsonObject(mapOf("objectGroup" to JsonPrimitive(objectGroup))))

class Enable : Command("Runtime.enable")

class RunIfWaitingForDebugger : Command("Runtime.runIfWaitingForDebugger")

class ExecutionContextDestroyedEventData(json: JsonObject) {
  companion object {
    val TYPE = eventType("Runtime.executionContextDestroyed", ::ExecutionContextDestroyedEventData)
  }
}
