// Stand-in for the container agent's helpers.
package com.intellij.docker.agent.util

import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException

inline fun <T> safeCatching(block: () -> T): Result<T> =
  try {
    Result.success(block())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }

fun Path.isEmpty(): Boolean = Files.isDirectory(this) && Files.list(this).use { it.findFirst().isEmpty }
