// Stand-in for the JavaScript debugger plug-in's location resolver: it keeps no cache here.
package com.intellij.javascript.debugger.locationResolving

import com.intellij.execution.configurations.RunProfile

class JSLocationResolver {
  fun dropCache(@Suppress("UNUSED_PARAMETER") profile: RunProfile) {}

  companion object {
    private val instance = JSLocationResolver()

    @JvmStatic
    fun getInstance() = instance
  }
}
