/*
 * Shared plumbing for the protocol message classes. eventType binds a method name to a constructor
 * over the event's params, and Command is a request whose result is ignored. The str, obj and int
 * helpers read fields leniently from JSON.
 */
package org.jetbrains.wip.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import org.jetbrains.jsonProtocol.EventType
import org.jetbrains.jsonProtocol.Request

/** Reads protocol messages; the event data classes wrap the JSON they are given. */
class ProtocolResponseReader

typealias WipEventType<T> = EventType<T, ProtocolResponseReader>

fun <T> eventType(method: String, read: (JsonObject) -> T): WipEventType<T> = EventType(method) { _, json -> read(json) }

/** A command without a result. */
open class Command(method: String, override val params: JsonObject = JsonObject(emptyMap())) : Request<Unit>(method) {
  override fun readResult(result: JsonObject) = Unit
}

/**
 * Null unless the field is a JSON string; a number is not converted.
 */
internal fun JsonObject.str(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * A missing field reads as an empty object.
 */
internal fun JsonObject.obj(name: String): JsonObject = this[name]?.jsonObject ?: JsonObject(emptyMap())

/**
 * A missing or non-numeric field reads as 0; a fraction is truncated, e.g. 2.9 becomes 2.
 */
internal fun JsonObject.int(name: String): Int = ((this[name] as? JsonPrimitive)?.doubleOrNull ?: 0.0).toInt()

/** JSON as plain values: Map, List, String, Number, Boolean or null. */
fun toPlain(element: JsonElement): Any? = when (element) {
  is JsonNull -> null
  is JsonPrimitive -> if (element.isString) element.content else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull
  is JsonObject -> element.mapValues { toPlain(it.value) }
  is JsonArray -> element.map { toPlain(it) }
}
