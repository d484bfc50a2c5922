/*
 * Represents a remote JavaScript function value and lazily resolves its source location. resolve
 * goes through one shared PromiseManager-based loader: it resolves at once when the location is
 * already set, and otherwise sends GetProperties for the function's ref id and scans the internal
 * properties for [[FunctionLocation]]. The location can also be set as a side effect when property
 * listing reaches createInternalPropertyValue with that descriptor. The scriptId and open-paren
 * getters need the location set first.
 */
package org.jetbrains.wip

import com.intellij.util.ThreeState
import kotlin.jvm.Volatile
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.PromiseManager
import org.jetbrains.concurrency.rejectedPromise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.ObjectProperty
import org.jetbrains.debugger.Scope
import org.jetbrains.debugger.VariablesHost
import org.jetbrains.debugger.values.FunctionValue
import org.jetbrains.debugger.values.ValueType
import org.jetbrains.wip.protocol.debugger.LocationValue
import org.jetbrains.wip.protocol.runtime.GetProperties
import org.jetbrains.wip.protocol.runtime.InternalPropertyDescriptor
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue

class WipFunction(valueData: RemoteObjectValue, valueLoader: WipValueManager) : WipObject(ValueType.FUNCTION, valueData, valueLoader), FunctionValue {
  init {
    assert(valueData.type() == RemoteObjectValue.Type.FUNCTION)
  }

  /**
   * Volatile so a location written inside a response callback is visible to other threads.
   */
  @Volatile
  private var location: LocationValue? = null

  @Volatile
  private var resolvedFunction: Promise<WipFunction>? = null

  override fun resolve(): Promise<FunctionValue> {
    return functionDetailsLoader.get(this)
  }

  /**
   * Reads through location!!, so this and the open-paren getters throw until a location has been
   * assigned.
   */
  val scriptId: String
    get() = location!!.scriptId()

  override fun getOpenParenLine() = location!!.lineNumber.toInt()

  override fun getOpenParenColumn() = location!!.columnNumber.toInt()

  override fun getScopes(): Array<Scope>? {
    return null
  }

  override fun hasScopes(): ThreeState = ThreeState.NO

  override fun createInternalPropertyValue(propertyDescriptor: InternalPropertyDescriptor): ObjectProperty? {
    // The location descriptor is consumed here, and returning null keeps it out of the child
    // properties.
    if (propertyDescriptor.name() == "[[FunctionLocation]]") {
      functionDetailsLoader.assignLocation(propertyDescriptor, this)
      return null
    }

    return super.createInternalPropertyValue(propertyDescriptor)
  }

  private class FunctionDetailsLoader : PromiseManager<WipFunction, FunctionValue>(WipFunction::class.java) {
    override fun load(function: WipFunction): Promise<FunctionValue> {
      // The location may already be known, for example from createInternalPropertyValue, so no
      // request is needed.
      if (function.location != null) {
        return resolvedPromise<FunctionValue>(function)
      }

      val getProperties = GetProperties(function.refId!!, true)
      // The children manager is cast to VariablesHost only to reach the value manager's command
      // processor.
      return (function.childrenManager as VariablesHost<WipValueManager>).valueManager.commandProcessor
        .send(getProperties)
        .thenAsync {
          it.internalProperties?.forEach {
            if ("[[FunctionLocation]]" == it.name()) {
              functionDetailsLoader.assignLocation(it, function)
            }
            else if ("[[Scopes]]" == it.name()) {
            }
          }
          // Rejects when no [[FunctionLocation]] entry came back, including when
          // internalProperties is null.
          if (function.location != null) resolvedPromise<FunctionValue>(function) else rejectedPromise<FunctionValue>("[[FunctionLocation]] not found")
        }
    }

    fun assignLocation(item: InternalPropertyDescriptor, function: WipFunction) {
      val value = item.value?.value() as Map<*, *>
      // location fields are read from the raw property map on demand
      function.location = object : LocationValue {
        override fun scriptId() = value["scriptId"] as String

        override val lineNumber: Int
          get() = (value["lineNumber"] as Number).toInt()

        override val columnNumber: Int
          get() = (value["columnNumber"] as Number).toInt()
      }
    }
  }

  companion object {
    /**
     * A single loader shared by every WipFunction instance.
     */
    private val functionDetailsLoader = FunctionDetailsLoader()
  }
}
