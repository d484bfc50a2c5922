/*
 * Checks two extension points against host settings given as system properties: the update-request
 * parameter providers and the single trial-tab content provider. The first test changes
 * idea.platform.prefix and idea.disabled.plugins between calls to see which query parameters get
 * appended, and the second maps each TrialPageKind to its resource.
 */
package com.intellij.pycharm.pro.customizationTrial

import com.intellij.openapi.updateSettings.impl.UpdateRequestParametersProvider
import com.intellij.platform.trialPromotion.idesWithFreeTier.TrialPageKind
import com.intellij.platform.trialPromotion.idesWithFreeTier.vision.TrialTabVisionContentProvider
import com.intellij.util.Urls
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class CustomizationTrialTest {
  /**
   * Clears both properties the URL test sets, so a later test does not inherit the Python prefix
   * or the disabled module.
   */
  @AfterEach
  fun clearHostSettings() {
    System.clearProperty("idea.platform.prefix")
    System.clearProperty("idea.disabled.plugins")
  }

  /**
   * Passes the parsed URL through each registered provider in list order, each provider amending
   * the previous one's result, then prints it back as text.
   */
  private fun amend(url: String): String =
    UpdateRequestParametersProvider.EP_NAME.extensionList.fold(Urls.newFromEncoded(url)) { u, p -> p.amendUpdateRequest(u) }.toExternalForm()

  @Test
  fun `update URL reports no licence only when the premium plug-in is disabled in this product`() {
    System.setProperty("idea.platform.prefix", "Python")
    assertEquals("https://u.test/c?x=1&build=1.0", amend("https://u.test/c?x=1"))
    System.setProperty("idea.disabled.plugins", "com.intellij.modules.ultimate")
    assertEquals("https://u.test/c?x=1&build=1.0&license=NONE&metadata=NONE", amend("https://u.test/c?x=1"))
    // The module stays disabled here, yet the Idea prefix gets only build=1.0, so license=NONE and
    // metadata=NONE need both the Python prefix and the disabled module.
    System.setProperty("idea.platform.prefix", "Idea")
    assertEquals("https://u.test/c?build=1.0", amend("https://u.test/c"))
  }

  @Test
  fun `each trial page kind gives its resource and an error gives none`() {
    // single() fails the test unless exactly one provider is registered.
    val provider = TrialTabVisionContentProvider.EP_NAME.extensionList.single()
    for (kind in TrialPageKind.entries - TrialPageKind.TRIAL_ERROR) {
      // The !! make a missing resource or stream fail the test, and the kind's name is the failure
      // message.
      val text = provider.getResource(kind)!!.openStream()!!.bufferedReader().readText()
      assertTrue(text.contains("\"title\""), kind.name)
    }
    assertEquals(provider.getResource(TrialPageKind.TRIAL_ACTIVE).toString(), provider.getResource(TrialPageKind.TRIAL_EXPIRING_TODAY).toString())
    assertEquals("trial/vision-unlock.json", provider.getResource(TrialPageKind.FREE).toString())
    assertNull(provider.getResource(TrialPageKind.TRIAL_ERROR))
  }
}
