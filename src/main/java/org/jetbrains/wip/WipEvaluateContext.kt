/*
 * Gives the shared evaluate logic a Runtime.evaluate request in the common evaluate object group,
 * and reads from its result the remote value and whether an exception was thrown.
 */
package org.jetbrains.wip

import org.jetbrains.jsonProtocol.Request
import org.jetbrains.wip.protocol.runtime.Evaluate
import org.jetbrains.wip.protocol.runtime.RemoteObjectResult

/** Evaluates in the debuggee's global scope. */
class WipEvaluateContext(valueManager: WipValueManager) : WipEvaluateContextBase<RemoteObjectResult>(valueManager) {
  override fun createRequest(expression: String, valueManager: WipValueManager, awaitPromise: Boolean): Request<RemoteObjectResult> =
    Evaluate(expression, WipValueManager.OBJECT_GROUP, awaitPromise)

  override fun getRemoteObjectValue(data: RemoteObjectResult) = data.result()

  override fun getWasThrown(data: RemoteObjectResult) = data.exceptionDetails != null
}
