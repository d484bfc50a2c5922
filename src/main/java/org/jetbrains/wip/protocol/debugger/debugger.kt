/*
 * Debugger domain messages: the paused event, whose reason must be present, and the enable and
 * resume commands, which take no parameters.
 */
package org.jetbrains.wip.protocol.debugger

import kotlinx.serialization.json.JsonObject
import org.jetbrains.wip.protocol.Command
import org.jetbrains.wip.protocol.eventType
import org.jetbrains.wip.protocol.str

interface LocationValue {
  fun scriptId(): String

  val lineNumber: Int

  val columnNumber: Int
}

class PausedEventData(private val json: JsonObject) {
  fun reason(): String = json.str("reason")!!

  companion object {
    val TYPE = eventType("Debugger.paused", ::PausedEventData)
  }
}

class Enable : Command("Debugger.enable")

class Resume : Command("Debugger.resume")
