/*
 * Evaluates debugger expressions by sending protocol requests through the value manager's command
 * processor and turning the replies into EvaluateResult values. The expression first goes through
 * PromiseEvaluationHandler.handleAwait; if that does not wrap it as async, brace-delimited text
 * that parses as an object literal is parenthesized. A non-empty additional context takes a
 * separate path: a lone serializable "this" is bound through CallFunctionOn, and any other context
 * goes to the suspend context manager's evaluateHack. Subclasses supply the request type and say
 * how to read the value and the thrown flag from its reply.
 */
package org.jetbrains.wip

import com.intellij.lang.javascript.JSStubElementTypes
import com.intellij.lang.javascript.JavaScriptSupportLoader
import com.intellij.lang.javascript.psi.impl.JSChangeUtil
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.cancelledPromise
import org.jetbrains.debugger.EvaluateContextBase
import org.jetbrains.debugger.EvaluateResult
import org.jetbrains.jsonProtocol.Request
import org.jetbrains.wip.protocol.runtime.CallFunctionOn
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue
import java.util.regex.Pattern

abstract class WipEvaluateContextBase<DATA>(valueManager: WipValueManager) : EvaluateContextBase<WipValueManager>(valueManager) {
  override fun evaluate(expression: String, additionalContext: Map<String, Any>?, enableBreak: Boolean, project: Project?): Promise<EvaluateResult> {
    // An obsolete value manager yields a cancelled promise, so no request is sent.
    if (valueManager.isObsolete) {
      return cancelledPromise()
    }

    val pair = PromiseEvaluationHandler.handleAwait(expression, project)
    var processedExpression = pair.first
    val wrappedInAsync = pair.second

    if (!wrappedInAsync) {
      processedExpression = wrapObjectLiteral(expression, project)
    }

    if (additionalContext != null && additionalContext.isNotEmpty()) {
      // The this-binding path is taken only when "this" is the only key; a map holding "this" and
      // "x" goes to evaluateHack instead.
      val thisParameter = if (additionalContext.size == 1) additionalContext["this"] else null
      val promise: Promise<EvaluateResult>
      if (thisParameter is SerializableValue) {
        val commandProcessor = valueManager.commandProcessor
        promise = commandProcessor
          .send(CallFunctionOn("function() {return $expression;}", thisParameter.getRefId()!!))
          .then {
            val value = valueManager.createValue(it.result())!!
            // The result counts as thrown whenever the reply carries exceptionDetails.
            EvaluateResult(value, it.exceptionDetails != null)
          }
      } else {
        promise = valueManager.vm.getSuspendContextManager().evaluateHack.evaluate(expression, additionalContext, valueManager, this)
      }

      return promise
    }

    val request = valueManager.commandProcessor.send(createRequest(processedExpression, valueManager, wrappedInAsync))
    refreshOnDone(request)
    return request.then { processResponse(it!!, valueManager) }
  }

  private fun wrapObjectLiteral(expression: String, project: Project?): String {
    // disambiguate object literal
    if (project != null && OBJECT_LITERAL_PATTERN.matcher(expression).matches()) {
      var result = expression
      ReadAction.run<RuntimeException> {
        val node = JSChangeUtil.tryCreateExpressionFromText(project, expression, JavaScriptSupportLoader.ECMA_SCRIPT_6, false)
        if (node != null && node.elementType == JSStubElementTypes.OBJECT_LITERAL_EXPRESSION) {
          result = "($result)"
        }
      }
      return result
    }
    else {
      return expression
    }
  }

  abstract fun createRequest(expression: String, valueManager: WipValueManager, awaitPromise: Boolean): Request<DATA>

  protected abstract fun getRemoteObjectValue(data: DATA): RemoteObjectValue

  protected abstract fun getWasThrown(data: DATA): Boolean

  /**
   * Combines the subclass accessors into one result; createValue must return non-null here, or the
   * !! throws.
   */
  fun processResponse(data: DATA, valueManager: WipValueManager): EvaluateResult {
    val value = valueManager.createValue(getRemoteObjectValue(data))!!
    return EvaluateResult(value, getWasThrown(data))
  }

  override fun releaseObjects() {
    valueManager.clearCaches()
    valueManager.releaseObjects()
  }

  companion object {
    /**
     * DOTALL lets the dot cross newlines so multi-line literals match; whitespace before and after
     * the braces is allowed.
     */
    val OBJECT_LITERAL_PATTERN: Pattern = Pattern.compile("^\\s*\\{.*}\\s*$", Pattern.DOTALL)
  }
}
