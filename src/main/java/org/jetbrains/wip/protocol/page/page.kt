/*
 * Page domain messages: the enable and navigate commands, and readers for the frame detached,
 * frame navigated and load events, which let a page's frames be followed across navigations.
 */
package org.jetbrains.wip.protocol.page

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.jetbrains.wip.protocol.Command
import org.jetbrains.wip.protocol.eventType
import org.jetbrains.wip.protocol.obj
import org.jetbrains.wip.protocol.str

class Enable : Command("Page.enable")

class Navigate(url: String) : Command("Page.navigate", JsonObject(mapOf("url" to JsonPrimitive(url))))

class FrameValue(private val json: JsonObject) {
  fun id(): String = json.str("id")!!

  fun loaderId(): String = json.str("loaderId")!!
}

class FrameDetachedEventData(private val json: JsonObject) {
  fun frameId(): String = json.str("frameId")!!

  companion object {
    val TYPE = eventType("Page.frameDetached", ::FrameDetachedEventData)
  }
}

class FrameNavigatedEventData(private val json: JsonObject) {
  /**
   * A missing frame object gives a FrameValue whose getters then fail.
   */
  fun frame() = FrameValue(json.obj("frame"))

  companion object {
    val TYPE = eventType("Page.frameNavigated", ::FrameNavigatedEventData)
  }
}

/**
 * The load event has no fields that are read.
 */
class LoadEventFiredEventData(json: JsonObject) {
  companion object {
    val TYPE = eventType("Page.loadEventFired", ::LoadEventFiredEventData)
  }
}
