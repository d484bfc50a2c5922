// Stand-in for the host platform's write action: runs on the EDT (the stand-in has no write lock).
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> writeAction(action: () -> T): T = withContext(Dispatchers.EDT) { action() }
