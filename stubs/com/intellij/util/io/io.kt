// Stand-in for the host platform's IO helpers.
package com.intellij.util.io

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.OutputStream

class DataOutputStream(out: OutputStream) : java.io.DataOutputStream(out)

suspend fun <T> computeDetached(action: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, action)
