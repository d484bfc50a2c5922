/*
 * Maps each trial page kind to a bundled JSON file under trial/, loaded through this class's class
 * loader. The kind-based lookup picks a file name and delegates to the name-based one.
 */
package com.intellij.pycharm.pro.customizationTrial

import com.intellij.platform.trialPromotion.idesWithFreeTier.TrialPageKind
import com.intellij.platform.trialPromotion.idesWithFreeTier.TrialPageKind.*
import com.intellij.platform.trialPromotion.idesWithFreeTier.vision.ContentSource
import com.intellij.platform.trialPromotion.idesWithFreeTier.vision.ResourceContentSource
import com.intellij.platform.trialPromotion.idesWithFreeTier.vision.TrialTabVisionContentProvider

private class PyTrialTabVisionContentProvider : TrialTabVisionContentProvider.ResourceProvider {

  override fun getResource(kind: TrialPageKind): ContentSource? {
    val name = when (kind) {
      // Active and expiring-today trials share the same ongoing page.
      TRIAL_ACTIVE, TRIAL_EXPIRING_TODAY -> "vision-trial-ongoing.json"
      TRIAL_ENDED -> "vision-trial-ended.json"
      TRIAL_AVAILABLE -> "vision-trial-available.json"
      FREE -> "vision-unlock.json"
      // The error kind has no page, so null is returned before any source is built.
      TRIAL_ERROR -> return null
    }
    return getResource(name)
  }

  /**
   * For example, FREE resolves to trial/vision-unlock.json.
   */
  override fun getResource(name: String): ContentSource =
    ResourceContentSource(PyTrialTabVisionContentProvider::class.java.classLoader, "trial/$name")

}
