/*
 * Tracks in-flight network requests by request id from protocol events, so details of a failed or
 * unanswered request can be looked up later. A request-will-be-sent event records the frame,
 * request, initiator and loader id, and a loading-failed event marks the entry as failed with its
 * error text. Entries are dropped when a complete response arrives, when their frame detaches, or
 * when their frame navigates under another loader. retrieveRequest removes the entry it returns,
 * so each id can be retrieved at most once.
 */
package org.jetbrains.wip

import org.jetbrains.concurrency.Promise
import org.jetbrains.jsonProtocol.EventMap
import org.jetbrains.wip.protocol.ProtocolResponseReader
import org.jetbrains.wip.protocol.network.Enable
import org.jetbrains.wip.protocol.network.LoadingFailedEventData
import org.jetbrains.wip.protocol.network.RequestWillBeSentEventData
import org.jetbrains.wip.protocol.network.ResponseReceivedEventData
import org.jetbrains.wip.protocol.page.FrameDetachedEventData
import org.jetbrains.wip.protocol.page.FrameNavigatedEventData
import java.util.concurrent.ConcurrentHashMap

class WipNetworkManager(eventMap: EventMap<ProtocolResponseReader>) {
  private val idToRequest = ConcurrentHashMap<String, RequestInfo>()

  init {
    eventMap.add(RequestWillBeSentEventData.TYPE) {
      idToRequest.put(it.requestId(), RequestInfo(it.frameId, it.request(), it.initiator(), it.loaderId()))
    }
    eventMap.add(LoadingFailedEventData.TYPE) {
      val request = idToRequest.get(it.requestId())
      if (request != null) {
        request.failed = true
        request.failDescription = it.errorText()
      }
    }
    eventMap.add(ResponseReceivedEventData.TYPE) {
      val response = it.response()
      // Only a response with headers, a mime type and a non-zero status counts as complete; any
      // other response leaves the entry for retrieveRequest.
      if (!response.headers().isEmpty()
          && !response.mimeType().isEmpty()
          && response.status != 0) {
        idToRequest.remove(it.requestId())
      }
    }
    eventMap.add(FrameDetachedEventData.TYPE) {
      val frameId = it.frameId()
      val iterator = idToRequest.values.iterator()
      while (iterator.hasNext()) {
        val item = iterator.next()
        if (item.frameId == frameId) {
          iterator.remove()
        }
      }
    }
    eventMap.add(FrameNavigatedEventData.TYPE) {
      val frameId = it.frame().id()
      val loaderId = it.frame().loaderId()
      val iterator = idToRequest.values.iterator()
      while (iterator.hasNext()) {
        val item = iterator.next()
        // Requests from the frame's new loader survive: if the frame navigates with loader B,
        // entries from loader A are removed.
        if (item.frameId == frameId && item.loaderId != loaderId) {
          iterator.remove()
        }
      }
    }
  }

  fun enable(commandProcessor: WipCommandProcessor): Promise<Unit> = commandProcessor.send(Enable())

  /**
   * Null or empty ids return null without touching the map.
   */
  fun retrieveRequest(requestId: String?): RequestInfo? = if (requestId.isNullOrEmpty()) null else idToRequest.remove(requestId)
}
