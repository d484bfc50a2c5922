// Stand-in for the host platform's script debugger values.
package org.jetbrains.debugger.values

import com.intellij.util.ThreeState
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.Scope

enum class ValueType { OBJECT, NUMBER, STRING, FUNCTION, BOOLEAN, ARRAY, UNDEFINED, NULL, SYMBOL, BIGINT }

interface Value {
  val type: ValueType
  val valueString: String?
}

open class PrimitiveValue(override val type: ValueType, override val valueString: String?) : Value

interface ObjectValue : Value

interface FunctionValue : ObjectValue {
  fun resolve(): Promise<FunctionValue>

  fun getOpenParenLine(): Int

  fun getOpenParenColumn(): Int

  fun getScopes(): Array<Scope>?

  fun hasScopes(): ThreeState
}
