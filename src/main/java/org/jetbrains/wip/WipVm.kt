/*
 * Wires one debuggee connection to its value manager, its suspend-context manager and, for page
 * targets only, a network manager fed by the command processor's events. EvaluateHack evaluates an
 * expression with extra named values. It wraps the expression in a function whose parameters are
 * those names and resolves the receiver, either the given this value or globalThis. It then calls
 * the function on that receiver, with each value turned into a protocol call argument.
 */
package org.jetbrains.wip

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.EvaluateResult
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.values.PrimitiveValue
import org.jetbrains.debugger.values.ValueType
import org.jetbrains.wip.protocol.runtime.CallFunctionOn
import org.jetbrains.wip.protocol.runtime.Evaluate
import org.jetbrains.wip.protocol.page.Enable as PageEnable

/** Set on a VM whose first pause is the start of the program and is resumed without a stop. */
val SKIP_FIRST_PAUSE: Key<Boolean> = Key.create("wip.skip.first.pause")

/** One debuggee (a page or a Node.js process) over one connection. */
class WipVm(val commandProcessor: WipCommandProcessor, targetType: String) : UserDataHolderBase(), Vm {
  val valueManager = WipValueManager(this)
  private val suspendContextManager = WipSuspendContextManager()
  // Only a target type of exactly "page" gets network tracking; any other gets null, and
  // enableNetwork then resolves at once.
  val networkManager: WipNetworkManager? = if (targetType == "page") WipNetworkManager(commandProcessor.eventMap) else null

  fun getSuspendContextManager() = suspendContextManager

  fun createEvaluateContext() = WipEvaluateContext(valueManager)

  /** Starts tracking a page's requests; the Page domain reports detached and re-navigated frames. */
  fun enableNetwork(): Promise<*> =
    networkManager?.enable(commandProcessor)?.thenAsync { commandProcessor.send(PageEnable()) } ?: resolvedPromise(Unit)
}

class WipSuspendContextManager {
  val evaluateHack = EvaluateHack()
}

/** Evaluates with named values in scope: they become the parameters of a function called on the receiver. */
class EvaluateHack {
  fun evaluate(expression: String, additionalContext: Map<String, Any>, valueManager: WipValueManager,
               evaluateContext: WipEvaluateContextBase<*>): Promise<EvaluateResult> {
    val commandProcessor = valueManager.commandProcessor
    val names = additionalContext.keys.filter { it != "this" }
    // For names a and b and expression a+b the declaration is function(a, b) {return (a+b);}.
    val declaration = "function(${names.joinToString()}) {return ($expression);}"
    val receiver = (additionalContext["this"] as? SerializableValue)?.getRefId()
    val target = if (receiver != null) resolvedPromise(receiver)
    else commandProcessor.send(Evaluate("globalThis", WipValueManager.OBJECT_GROUP, false)).then { it.result().objectId()!! }
    return target
      .thenAsync { commandProcessor.send(CallFunctionOn(declaration, it, names.map { name -> callArgument(additionalContext[name]!!) }, WipValueManager.OBJECT_GROUP)) }
      .then { EvaluateResult(valueManager.createValue(it.result())!!, it.exceptionDetails != null) }
  }

  private fun callArgument(value: Any): JsonObject {
    val argument = when {
      // Values with a remote id are passed by reference.
      value is SerializableValue && value.getRefId() != null -> "objectId" to JsonPrimitive(value.getRefId())
      // Plain Kotlin values: numbers and booleans stay JSON literals, anything else is sent as its
      // string.
      value !is PrimitiveValue -> "value" to when (value) { is Number -> JsonPrimitive(value); is Boolean -> JsonPrimitive(value); else -> JsonPrimitive("$value") }
      // An empty argument object stands for undefined.
      value.type == ValueType.UNDEFINED -> return JsonObject(emptyMap())
      value.type == ValueType.NULL -> "value" to JsonNull
      value.type == ValueType.STRING -> "value" to JsonPrimitive(value.valueString)
      value.type == ValueType.BOOLEAN -> "value" to JsonPrimitive(value.valueString == "true")
      else -> "unserializableValue" to JsonPrimitive(value.valueString)
    }
    return JsonObject(mapOf(argument))
  }
}
