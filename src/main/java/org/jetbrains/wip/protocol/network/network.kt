/*
 * Network domain messages for tracking page requests: the enable command and readers for the
 * requestWillBeSent, responseReceived and loadingFailed events. Each reader wraps the event JSON
 * and reads fields on demand, so a missing required field fails only when its getter is called.
 */
package org.jetbrains.wip.protocol.network

import kotlinx.serialization.json.JsonObject
import org.jetbrains.wip.protocol.Command
import org.jetbrains.wip.protocol.eventType
import org.jetbrains.wip.protocol.int
import org.jetbrains.wip.protocol.obj
import org.jetbrains.wip.protocol.str

class Enable : Command("Network.enable")

class RequestValue(private val json: JsonObject) {
  fun url(): String = json.str("url")!!
}

class InitiatorValue(json: JsonObject)

class ResponseValue(private val json: JsonObject) {
  fun headers(): JsonObject = json.obj("headers")

  /**
   * A missing mime type reads as an empty string.
   */
  fun mimeType(): String = json.str("mimeType") ?: ""

  /**
   * Status reads as 0 when absent, through the int helper.
   */
  val status: Int get() = json.int("status")
}

class RequestWillBeSentEventData(private val json: JsonObject) {
  fun requestId(): String = json.str("requestId")!!

  /**
   * The frame id may be absent, so unlike the other ids it is nullable.
   */
  val frameId: String? get() = json.str("frameId")

  fun request() = RequestValue(json.obj("request"))

  fun initiator() = InitiatorValue(json.obj("initiator"))

  fun loaderId(): String = json.str("loaderId")!!

  companion object {
    val TYPE = eventType("Network.requestWillBeSent", ::RequestWillBeSentEventData)
  }
}

class LoadingFailedEventData(private val json: JsonObject) {
  fun requestId(): String = json.str("requestId")!!

  fun errorText(): String = json.str("errorText")!!

  companion object {
    val TYPE = eventType("Network.loadingFailed", ::LoadingFailedEventData)
  }
}

class ResponseReceivedEventData(private val json: JsonObject) {
  fun requestId(): String = json.str("requestId")!!

  fun response() = ResponseValue(json.obj("response"))

  companion object {
    val TYPE = eventType("Network.responseReceived", ::ResponseReceivedEventData)
  }
}
