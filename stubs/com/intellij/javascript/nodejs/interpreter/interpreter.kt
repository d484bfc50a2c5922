// Stand-in for the Node.js plug-in's interpreter API.
package com.intellij.javascript.nodejs.interpreter

import com.intellij.util.text.SemVer
import org.jetbrains.concurrency.Promise

interface NodeJsInterpreter {
  fun provideCachedVersionOrFetch(): Promise<SemVer>

  fun provideCachedVersionOrFetch(callback: (SemVer?) -> Unit) {
    provideCachedVersionOrFetch().onSuccess(callback).onError { callback(null) }
  }
}

object NodeInterpreterUtil {
  /** NODE_OPTIONS may carry --require from Node.js 8 on. */
  @JvmStatic
  fun supportsNodeOptions(@Suppress("UNUSED_PARAMETER") interpreter: NodeJsInterpreter?, version: SemVer?) = version != null && version.major >= 8
}
