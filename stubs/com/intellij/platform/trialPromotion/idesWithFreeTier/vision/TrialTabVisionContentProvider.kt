// Stand-in for the host's trial page renderer: content providers registered in plugin.xml give the page source.
package com.intellij.platform.trialPromotion.idesWithFreeTier.vision

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.trialPromotion.idesWithFreeTier.TrialPageKind

interface ContentSource {
  fun openStream(): java.io.InputStream?
}

class ResourceContentSource(private val classLoader: ClassLoader, val path: String) : ContentSource {
  override fun openStream(): java.io.InputStream? = classLoader.getResourceAsStream(path)

  override fun toString(): String = path
}

interface TrialTabVisionContentProvider {
  interface ResourceProvider {
    fun getResource(kind: TrialPageKind): ContentSource?
    fun getResource(name: String): ContentSource?
  }

  companion object {
    val EP_NAME = ExtensionPointName<ResourceProvider>("com.intellij.trialTabVisionResourceProvider")
  }
}
