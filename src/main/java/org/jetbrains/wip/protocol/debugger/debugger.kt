package org.jetbrains.wip.protocol.debugger

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.jetbrains.wip.protocol.Command
import org.jetbrains.wip.protocol.eventType
import org.jetbrains.wip.protocol.int
import org.jetbrains.wip.protocol.obj
import org.jetbrains.wip.protocol.str

interface LocationValue {
  fun scriptId(): String

  val lineNumber: Int

  val columnNumber: Int
}

class CallFrameValue(private val json: JsonObject) {
  fun url(): String = json.str("url") ?: ""

  fun location(): LocationValue = json.obj("location").let {
    object : LocationValue {
      override fun scriptId() = it.str("scriptId")!!
      override val lineNumber = it.int("lineNumber")
      override val columnNumber = it.int("columnNumber")
    }
  }
}

class PausedEventData(private val json: JsonObject) {
  fun reason(): String = json.str("reason")!!

  fun callFrames(): List<CallFrameValue> = json["callFrames"]!!.jsonArray.map { CallFrameValue(it.jsonObject) }

  companion object {
    val TYPE = eventType("Debugger.paused", ::PausedEventData)
  }
}

class Enable : Command("Debugger.enable")

class Resume : Command("Debugger.resume")
