/*
 * Tests WipNetworkManager, which keeps the requests reported by protocol events. The first test
 * drives a real Chromium with a local HttpServer whose page embeds an image on a port that refuses
 * connections. After load, the page's request is gone, and the image's request is kept as failed
 * until it is retrieved once. The second test feeds JSON events straight into an EventMap. It
 * checks that a frame that navigates to a new loader, or that detaches, drops its requests.
 */
package org.jetbrains.wip

import com.intellij.ide.browsers.BrowserFamily
import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.javascript.debugger.chrome.ChromiumLauncher
import com.jetbrains.debugger.wip.WipLocalVmConnection
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.jetbrains.jsonProtocol.EventMap
import org.jetbrains.wip.protocol.ProtocolResponseReader
import org.jetbrains.wip.protocol.network.RequestWillBeSentEventData
import org.jetbrains.wip.protocol.page.LoadEventFiredEventData
import org.jetbrains.wip.protocol.page.Navigate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class WipNetworkManagerTest {
  @Test
  fun `tracks a page's failed request and drops complete ones`() {
    // Port 0 lets the OS choose a free port; a backlog of 0 means the system default.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") {
      val body = "<html><body><img src='http://127.0.0.1:2/x.png'></body></html>".toByteArray()
      it.responseHeaders.add("Content-Type", "text/html")
      // The given length equals the body's byte count, so the client reads exactly the page.
      it.sendResponseHeaders(200, body.size.toLong())
      it.responseBody.use { out -> out.write(body) }
    }
    server.start()
    val (chromium, address) = ChromiumLauncher.start(WebBrowserManager.getInstance().getFirstBrowser(BrowserFamily.CHROME))
    try {
      val vm = WipLocalVmConnection().open(address).blockingGet(15_000) as WipVm
      // Maps each request URL to the request id the browser gave it, filled by the
      // requestWillBeSent listener below.
      val ids = mutableMapOf<String, String>()
      val loaded = CountDownLatch(1)
      // Both listeners are added before Navigate is sent, so no event of this page load is missed.
      vm.commandProcessor.eventMap.add(RequestWillBeSentEventData.TYPE) { ids[it.request().url()] = it.requestId() }
      vm.commandProcessor.eventMap.add(LoadEventFiredEventData.TYPE) { loaded.countDown() }
      vm.commandProcessor.send(Navigate("http://127.0.0.1:${server.address.port}/"))
      assertTrue(loaded.await(15, TimeUnit.SECONDS))
      // The page's own request completed, so nothing is kept for it.
      assertNull(vm.networkManager!!.retrieveRequest(ids["http://127.0.0.1:${server.address.port}/"]))
      val failed = vm.networkManager!!.retrieveRequest(ids["http://127.0.0.1:2/x.png"])!!
      assertTrue(failed.failed)
      assertEquals("net::ERR_CONNECTION_REFUSED", failed.failDescription)
      // The previous retrieval removed the failed request, so a second one finds nothing.
      assertNull(vm.networkManager!!.retrieveRequest(ids["http://127.0.0.1:2/x.png"]))
    }
    finally {
      chromium.destroyProcess()
      server.stop(0)
    }
  }

  @Test
  fun `detached and re-navigated frames drop their requests`() {
    val events = EventMap(ProtocolResponseReader())
    // No browser here: the manager is built on this map, so it sees whatever events are handed to
    // it.
    val manager = WipNetworkManager(events)
    fun event(method: String, params: String) = events.handleEvent(method, Json.parseToJsonElement(params).jsonObject)
    fun request(id: String, frame: String, loader: String) = event("Network.requestWillBeSent",
      """{"requestId":"$id","frameId":"$frame","loaderId":"$loader","request":{"url":"u$id","method":"GET"},"initiator":{"type":"other"}}""")
    // Requests 1 and 2 belong to frame A under loaders L1 and L2, and request 3 belongs to frame B
    // under L3.
    request("1", "A", "L1"); request("2", "A", "L2"); request("3", "B", "L3")
    // A now navigates with loader L2, so request 1 (loader L1) is dropped and request 2 stays.
    event("Page.frameNavigated", """{"frame":{"id":"A","loaderId":"L2"}}""")
    // Detaching B drops request 3.
    event("Page.frameDetached", """{"frameId":"B"}""")
    assertNull(manager.retrieveRequest("1"))
    assertEquals("u2", manager.retrieveRequest("2")!!.request.url())
    assertNull(manager.retrieveRequest("3"))
    // An unknown id, here the empty one, gives null.
    assertNull(manager.retrieveRequest(""))
  }
}
