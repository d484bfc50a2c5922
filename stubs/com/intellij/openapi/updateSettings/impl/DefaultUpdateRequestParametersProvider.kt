// Stand-in for the host's update checker: the providers registered in plugin.xml amend the update request URL.
package com.intellij.openapi.updateSettings.impl

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.Url

interface UpdateRequestParametersProvider {
  fun amendUpdateRequest(url: Url): Url

  companion object {
    val EP_NAME = ExtensionPointName<UpdateRequestParametersProvider>("com.intellij.updateRequestParametersProvider")
  }
}

open class DefaultUpdateRequestParametersProvider : UpdateRequestParametersProvider {
  /** The host's own parameters: the build that asks. */
  override fun amendUpdateRequest(url: Url): Url = url.addParameters(mapOf("build" to System.getProperty("idea.build", "1.0")))
}
