// Stand-in for the JavaScript debugger plug-in's local connection: finds the debug target through /json/list
// (HTTP/1.1) and opens its WebSocket; messages go through the plug-in's command processor and VM.
package com.jetbrains.debugger.wip

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.Vm
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.WipVm
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import kotlin.concurrent.thread

open class WipLocalVmConnection {
  private val opened = AsyncPromise<Vm>()
  @Volatile
  var vm: WipVm? = null
    private set
  @Volatile
  private var socket: WebSocket? = null

  open fun shouldDisposeOnClose() = true

  fun executeOnStart(handler: (Vm) -> Unit) {
    opened.onSuccess(handler)
  }

  /** Connects to the first page or Node.js target at the address, trying for 10 s while the debuggee starts. */
  fun open(address: InetSocketAddress): Promise<Vm> {
    thread(isDaemon = true) {
      try {
        val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
        val list = HttpRequest.newBuilder(URI("http://${address.hostString}:${address.port}/json/list")).build()
        val deadline = System.currentTimeMillis() + 10_000
        var target: Map<String, String?>? = null
        while (target == null) {
          try {
            target = Json.parseToJsonElement(client.send(list, HttpResponse.BodyHandlers.ofString()).body()).jsonArray
              .map { o -> o.jsonObject.mapValues { (it.value as? JsonPrimitive)?.content } }
              .firstOrNull { it["type"] in setOf("page", "node") && it["webSocketDebuggerUrl"] != null }
          }
          catch (e: java.io.IOException) {
            if (System.currentTimeMillis() > deadline) throw e
          }
          if (target == null) Thread.sleep(100)
        }
        val processor = WipCommandProcessor { text -> synchronized(this) { socket!!.sendText(text, true).join() } }
        socket = client.newWebSocketBuilder().buildAsync(URI(target["webSocketDebuggerUrl"]!!), Listener(processor)).join()
        val vm = WipVm(processor, target["type"]!!)
        this.vm = vm
        vm.enableNetwork().onSuccess { opened.setResult(vm) }.onError { opened.setError(it) }
      }
      catch (e: Exception) {
        opened.setError(e)
      }
    }
    return opened
  }

  fun close() {
    val socket = socket ?: return run { opened.cancel() }
    socket.sendClose(WebSocket.NORMAL_CLOSURE, "").exceptionally { socket.abort(); null }
  }

  private inner class Listener(private val processor: WipCommandProcessor) : WebSocket.Listener {
    private val buffer = StringBuilder()

    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
      buffer.append(data)
      if (last) {
        val text = buffer.toString()
        buffer.setLength(0)
        processor.processIncomingMessage(text)
      }
      webSocket.request(1)
      return null
    }

    override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String?): CompletionStage<*>? {
      onError(webSocket, null)
      return null
    }

    override fun onError(webSocket: WebSocket, error: Throwable?) {
      vm?.valueManager?.isObsolete = true
      processor.close()
    }
  }
}
