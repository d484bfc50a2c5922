// Stand-in for the host platform's future helpers.
package com.intellij.util.io

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.asDeferred

suspend fun <T> CompletableFuture<T>.await(): T = asDeferred().await()
