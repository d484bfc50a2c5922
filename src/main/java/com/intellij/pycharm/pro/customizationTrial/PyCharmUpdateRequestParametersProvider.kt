/*
 * Amends the default update-check URL for PyCharm. The parent's parameters are always applied
 * first, and extra ones are added only when the Ultimate plugin is disabled. Other IDEs get the
 * parent's URL unchanged.
 */
package com.intellij.pycharm.pro.customizationTrial

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.updateSettings.impl.DefaultUpdateRequestParametersProvider
import com.intellij.util.PlatformUtils
import com.intellij.util.Url

internal class PyCharmUpdateRequestParametersProvider : DefaultUpdateRequestParametersProvider() {
  override fun amendUpdateRequest(url: Url): Url {
    var result = super.amendUpdateRequest(url)
    if (!PlatformUtils.isPyCharm()) return result
    // When the Ultimate plugin is disabled, send "NONE" for the license and metadata parameters.
    if(PluginManagerCore.isDisabled(PluginManagerCore.ULTIMATE_PLUGIN_ID)) {
      result = result.addParameters(mutableMapOf("license" to "NONE", "metadata" to "NONE"))
    }
    return result
  }
}
