/*
 * Holds one network request's data; failed and failDescription are volatile so other threads see
 * updates.
 */
package org.jetbrains.wip

import org.jetbrains.wip.protocol.network.InitiatorValue
import org.jetbrains.wip.protocol.network.RequestValue

class RequestInfo(val frameId: String?, val request: RequestValue, val initiator: InitiatorValue, val loaderId: String) {
  @Volatile
  var failed = false

  @Volatile
  var failDescription: String? = null
}
