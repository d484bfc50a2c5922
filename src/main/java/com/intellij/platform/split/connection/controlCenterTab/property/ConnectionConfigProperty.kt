/*
 * Models editable durations as amount text plus a unit, so raw input can be held and compared with
 * its default before it is parsed. The factory turns a Duration default into that form and
 * subscribes onChange to later edits.
 */
package com.intellij.platform.split.connection.controlCenterTab.property

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

interface ConnectionConfigProperty<T> {
  val isDefault: Boolean

  fun reset()

  /** Calls [handler] on every later change, not with the current value. */
  fun subscribeOnChange(lifetime: Lifetime, handler: (T) -> Unit)
}

data class DurationEntry(val value: String, val unit: DurationUnit) {
  /**
   * Trims first; blank, fractional or non-numeric text gives null, while " 250 " in MILLISECONDS
   * gives 250 ms.
   */
  fun toKotlinDurationOrNull(): Duration? = value.trim().toLongOrNull()?.toDuration(unit)
}

/** A duration as edited: the text of the amount and its unit. */
class ConnectionConfigDurationProperty(val name: String?, private val default: DurationEntry) : ConnectionConfigProperty<DurationEntry> {
  val value: IProperty<String> = Property(default.value)
  val unit: IProperty<DurationUnit> = Property(default.unit)

  /**
   * Compares the text, so "0100" differs from a default of "100" even though both parse to the
   * same amount.
   */
  override val isDefault: Boolean
    get() = value.value == default.value && unit.value == default.unit

  override fun reset() {
    value.set(default.value)
    unit.set(default.unit)
  }

  override fun subscribeOnChange(lifetime: Lifetime, handler: (DurationEntry) -> Unit) {
    // Each handler pairs the changed part with the other part's current value, so a reset() that
    // changes both fires twice, first with the new text and the old unit.
    value.change.advise(lifetime) { handler(DurationEntry(it, unit.value)) }
    unit.change.advise(lifetime) { handler(DurationEntry(value.value, it)) }
  }
}

object ConnectionPropertyFactory {
  fun createDurationProperty(lifetime: Lifetime, default: Duration = Duration.ZERO, name: String? = null,
                             unit: DurationUnit = DurationUnit.MILLISECONDS,
                             onChange: (DurationEntry) -> Unit): ConnectionConfigDurationProperty =
    ConnectionConfigDurationProperty(name, DurationEntry(default.toLong(unit).toString(), unit)).also {
      it.subscribeOnChange(lifetime, onChange)
    }

  fun createDurationProperty(lifetime: Lifetime, name: String, unit: DurationUnit = DurationUnit.MILLISECONDS,
                             onChange: (DurationEntry) -> Unit): ConnectionConfigDurationProperty =
    createDurationProperty(lifetime, Duration.ZERO, name, unit, onChange)
}
