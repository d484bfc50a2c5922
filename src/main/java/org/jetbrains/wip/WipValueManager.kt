/*
 * Turns protocol remote objects into debugger values and frees them. createValue maps each
 * protocol type to a function, object, array or primitive value. releaseObjects drops the object
 * group that evaluations use.
 */
package org.jetbrains.wip

import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.ObjectProperty
import org.jetbrains.debugger.ValueManager
import org.jetbrains.debugger.VariablesHost
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.PrimitiveValue
import org.jetbrains.debugger.values.Value
import org.jetbrains.debugger.values.ValueType
import org.jetbrains.wip.protocol.runtime.InternalPropertyDescriptor
import org.jetbrains.wip.protocol.runtime.ReleaseObjectGroup
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue

class WipValueManager(val vm: WipVm) : ValueManager() {
  /** Set once the debuggee is gone: its remote objects can no longer be used. */
  @Volatile
  var isObsolete = false

  val commandProcessor: WipCommandProcessor get() = vm.commandProcessor

  fun createValue(data: RemoteObjectValue): Value? = when (data.type()) {
    RemoteObjectValue.Type.FUNCTION -> WipFunction(data, this)
    // The protocol reports null as type object with subtype null, so that case is checked before
    // building an object.
    RemoteObjectValue.Type.OBJECT ->
      if (data.subtype() == "null") PrimitiveValue(ValueType.NULL, "null")
      else WipObject(if (data.subtype() == "array") ValueType.ARRAY else ValueType.OBJECT, data, this)
    RemoteObjectValue.Type.UNDEFINED -> PrimitiveValue(ValueType.UNDEFINED, "undefined")
    else -> PrimitiveValue(ValueType.valueOf(data.type().name), data.unserializableValue() ?: data.value()?.toString() ?: data.description())
  }

  /** Lets the debuggee free the objects that evaluations made for us. */
  fun releaseObjects(): Promise<Unit> = commandProcessor.send(ReleaseObjectGroup(OBJECT_GROUP))

  companion object {
    const val OBJECT_GROUP = "evaluate"
  }
}

open class WipObject(override val type: ValueType, private val data: RemoteObjectValue, valueManager: WipValueManager) : SerializableValue, ObjectValue {
  /**
   * Child variables of this object are built through the same value manager.
   */
  val childrenManager = VariablesHost(valueManager)

  override val valueString: String? get() = data.description()

  override fun getRefId(): String? = data.objectId()

  /**
   * Null when the descriptor carries no value.
   */
  open fun createInternalPropertyValue(propertyDescriptor: InternalPropertyDescriptor): ObjectProperty? =
    propertyDescriptor.value?.let { childrenManager.valueManager.createValue(it) }?.let { ObjectProperty(propertyDescriptor.name(), it) }
}
