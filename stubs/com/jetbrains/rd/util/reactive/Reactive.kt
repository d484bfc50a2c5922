// Stand-in for the reactive library: signals, properties, viewable maps and lists with synchronous delivery.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

open class Signal<T> : ISignal<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  override fun fire(value: T) {
    for (handler in handlers) handler(value)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (lifetime.isNotAlive) return
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(newValue: T) {
    value = newValue
  }
}

open class Property<T>(initial: T) : IProperty<T> {
  override val change = Signal<T>()

  @Volatile
  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      change.fire(newValue)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (lifetime.isNotAlive) return
    change.advise(lifetime, handler)
    handler(value)
  }

  override fun toString(): String = "Property($value)"
}

/**
 * Here it always holds the value given at construction; rd's OptProperty can also start empty, and
 * its advise calls the handler only once a value is set.
 */
open class OptProperty<T : Any>(initial: T) : Property<T>(initial)

class Maybe<out T> private constructor(private val present: Boolean, private val v: Any?) {
  @Suppress("UNCHECKED_CAST")
  val asNullable: T? get() = if (present) v as T else null

  companion object {
    val None = Maybe<Nothing>(false, null)
    fun <T> Just(value: T): Maybe<T> = Maybe(true, value)
  }
}

fun <T> ISource<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var prev: Maybe<T> = Maybe.None
  advise(lifetime) { cur ->
    val old = prev
    prev = Maybe.Just(cur)
    handler(old, cur)
  }
}

fun <T : Any> ISource<T?>.adviseNotNull(lifetime: Lifetime, handler: (T) -> Unit) {
  advise(lifetime) { if (it != null) handler(it) }
}

fun <T> ISource<T>.flowInto(lifetime: Lifetime, target: IProperty<T>) {
  advise(lifetime) { target.value = it }
}

fun <S, T> ISource<S>.flowInto(lifetime: Lifetime, target: IProperty<T>, tf: (S) -> T) {
  advise(lifetime) { target.value = tf(it) }
}

/** Calls [handler] with a lifetime that lasts while the property is false. */
fun IPropertyView<Boolean>.whenFalse(lifetime: Lifetime, handler: (Lifetime) -> Unit) {
  var current: LifetimeDefinition? = null
  advise(lifetime) { v ->
    current?.terminate()
    current = null
    if (!v) {
      val nested = lifetime.createNested()
      current = nested
      handler(nested)
    }
  }
}

interface IViewableMap<K : Any, V : Any> : Map<K, V> {
  sealed class Event<K, V>(val key: K) {
    class Add<K, V>(key: K, val newValue: V) : Event<K, V>(key)
    class Remove<K, V>(key: K, val oldValue: V) : Event<K, V>(key)
    class Update<K, V>(key: K, val oldValue: V, val newValue: V) : Event<K, V>(key)
  }

  val change: ISource<Event<K, V>>

  fun advise(lifetime: Lifetime, handler: (Event<K, V>) -> Unit) {
    if (lifetime.isNotAlive) return
    change.advise(lifetime, handler)
    for ((k, v) in entries.toList()) handler(Event.Add(k, v))
  }

  /** Calls [handler] for each entry with a lifetime that ends when the key is removed or replaced. */
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val lifetimes = HashMap<K, LifetimeDefinition>()
    advise(lifetime) { event ->
      lifetimes.remove(event.key)?.terminate()
      val newValue = when (event) {
        is Event.Add -> event.newValue
        is Event.Update -> event.newValue
        is Event.Remove -> null
      }
      if (newValue != null) {
        val nested = lifetime.createNested()
        lifetimes[event.key] = nested
        handler(nested, event.key, newValue)
      }
    }
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    view(lifetime) { lt: Lifetime, k: K, v: V -> handler(lt, java.util.AbstractMap.SimpleImmutableEntry(k, v)) }
  }
}

class ViewableMap<K : Any, V : Any> private constructor(private val map: LinkedHashMap<K, V>) : IViewableMap<K, V>, MutableMap<K, V> by map {
  constructor() : this(LinkedHashMap())

  override val change = Signal<IViewableMap.Event<K, V>>()

  override fun put(key: K, value: V): V? {
    val old = map.put(key, value)
    when {
      old == null -> change.fire(IViewableMap.Event.Add(key, value))
      old != value -> change.fire(IViewableMap.Event.Update(key, old, value))
    }
    return old
  }

  override fun remove(key: K): V? {
    val old = map.remove(key) ?: return null
    change.fire(IViewableMap.Event.Remove(key, old))
    return old
  }

  override fun putAll(from: Map<out K, V>) {
    for ((k, v) in from) put(k, v)
  }

  override fun clear() {
    for (k in map.keys.toList()) remove(k)
  }

  override fun toString(): String = map.toString()
}

fun <K : Any, V : Any, R> IViewableMap<K, V>.flowInto(lifetime: Lifetime, target: MutableMap<K, R>, tf: (V) -> R) {
  advise(lifetime) { event ->
    when (event) {
      is IViewableMap.Event.Add -> target[event.key] = tf(event.newValue)
      is IViewableMap.Event.Update -> target[event.key] = tf(event.newValue)
      is IViewableMap.Event.Remove -> target.remove(event.key)
    }
  }
}

interface IViewableList<T : Any> : List<T> {
  sealed class Event<T>(val index: Int) {
    class Add<T>(index: Int, val newValue: T) : Event<T>(index)
    class Remove<T>(index: Int, val oldValue: T) : Event<T>(index)
  }

  val change: ISource<Event<T>>

  fun advise(lifetime: Lifetime, handler: (Event<T>) -> Unit) {
    if (lifetime.isNotAlive) return
    change.advise(lifetime, handler)
    toList().forEachIndexed { i, v -> handler(Event.Add(i, v)) }
  }
}

/**
 * Here only add, removeAt, remove and clear fire events; set, addAll and the other members
 * delegated to the list change it without an event, whereas rd's ViewableList reports every
 * change, with set reported as an Update event.
 */
class ViewableList<T : Any> private constructor(private val list: ArrayList<T>) : IViewableList<T>, MutableList<T> by list {
  constructor() : this(ArrayList())

  override val change = Signal<IViewableList.Event<T>>()

  override fun add(element: T): Boolean {
    list.add(element)
    change.fire(IViewableList.Event.Add(list.size - 1, element))
    return true
  }

  override fun add(index: Int, element: T) {
    list.add(index, element)
    change.fire(IViewableList.Event.Add(index, element))
  }

  override fun removeAt(index: Int): T {
    val old = list.removeAt(index)
    change.fire(IViewableList.Event.Remove(index, old))
    return old
  }

  override fun remove(element: T): Boolean {
    val index = list.indexOf(element)
    if (index < 0) return false
    removeAt(index)
    return true
  }

  override fun clear() {
    while (list.isNotEmpty()) removeAt(list.size - 1)
  }

  override fun toString(): String = list.toString()
}
