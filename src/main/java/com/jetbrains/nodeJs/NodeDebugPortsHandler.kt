/*
 * Turns newline-terminated JSON reports arriving on Netty channels into VM attachments. Each
 * channel's text is buffered and split at newlines, and each non-blank line is parsed for its
 * inspector URL. That host and port is attached to the current debug process or, if there is none
 * yet, queued. Setting debugProcess drains the queue under the same lock, so no address is both
 * queued and skipped.
 */
package com.jetbrains.nodeJs

import com.intellij.javascript.debugger.LOG
import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads the reports of the debug connector, one JSON line `{pid, ppid, url}` per node process, and attaches the
 * debug process to each inspector URL. Reports that come before the debug process exists wait for it.
 */
@ChannelHandler.Sharable
class NodeDebugPortsHandler : ChannelInboundHandlerAdapter(), NodeDebugConnectionGateway.Listener {
  private val waiting = mutableListOf<InetSocketAddress>()
  /**
   * Holds the unfinished text of each channel, so a report split across two reads waits here until
   * its newline arrives.
   */
  private val lines = ConcurrentHashMap<Channel, StringBuilder>()

  var debugProcess: NodeChromeDebugProcess? = null
    set(value) {
      val queued = synchronized(waiting) {
        field = value
        waiting.toList().also { waiting.clear() }
      }
      // Attaching runs outside the lock so report() is not blocked; assigning null just drops the
      // queued addresses.
      queued.forEach { value?.attachVm(it) }
    }

  override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
    val buffer = msg as ByteBuf
    val text = try { buffer.toString(Charsets.UTF_8) } finally { buffer.release() }
    val line = lines.computeIfAbsent(ctx.channel()) { StringBuilder() }.append(text)
    while (true) {
      // For buffered text "a\nb" the loop reports "a" and keeps "b" for the next read.
      val end = line.indexOf("\n").takeIf { it >= 0 } ?: break
      val report = line.substring(0, end)
      line.delete(0, end + 1)
      if (report.isNotBlank()) report(report)
    }
  }

  override fun channelInactive(ctx: ChannelHandlerContext) {
    lines.remove(ctx.channel())
  }

  private fun report(line: String) {
    val json = Json.parseToJsonElement(line).jsonObject
    val url = URI(json["url"]!!.jsonPrimitive.content)
    LOG.info("Node.js process ${json["pid"]} (parent ${json["ppid"]}) is debuggable at $url")
    val address = InetSocketAddress(url.host, url.port)
    val process = synchronized(waiting) { debugProcess.also { if (it == null) waiting.add(address) } }
    process?.attachVm(address)
  }

  override fun gatewayShutdown() {
    synchronized(waiting) { waiting.clear() }
  }
}
