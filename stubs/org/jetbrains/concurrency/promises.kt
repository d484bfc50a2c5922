// Stand-in for the host platform's promise helpers.
@file:JvmName("PromiseKt")
package org.jetbrains.concurrency

import kotlinx.coroutines.future.await
import java.util.WeakHashMap

object Promises {
  @JvmStatic
  fun <T> resolvedPromise(value: T): Promise<T> = AsyncPromise<T>().also { it.setResult(value) }
}

fun <T> resolvedPromise(value: T): Promise<T> = Promises.resolvedPromise(value)

@Suppress("UNCHECKED_CAST")
fun <T> resolvedPromise(): Promise<T> = resolvedPromise(null as T)

fun <T> rejectedPromise(message: String): Promise<T> = AsyncPromise<T>().also { it.setError(message) }

fun <T> cancelledPromise(): Promise<T> = AsyncPromise<T>().also { it.cancel() }

suspend fun <T> Promise<T>.await(): T {
  val async = AsyncPromise<T>()
  processed(async)
  return async.asCompletableFuture().await()
}

/** Loads a value per object once; later calls get the same promise. */
abstract class PromiseManager<T : Any, V>(@Suppress("unused") private val type: Class<T>) {
  /**
   * The platform stores each promise in a field through an updater made from type; this stub uses
   * a weak map.
   */
  private val cache = WeakHashMap<T, Promise<V>>()

  abstract fun load(obj: T): Promise<V>

  fun get(obj: T): Promise<V> = synchronized(cache) { cache[obj] } ?: load(obj).also { p -> synchronized(cache) { cache[obj] = p } }
}
