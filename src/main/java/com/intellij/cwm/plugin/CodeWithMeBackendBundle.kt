/*
 * Reads the key from the messages.CodeWithMeBackendBundle resource bundle on each call and fills
 * its placeholders with params through MessageFormat.
 */
package com.intellij.cwm.plugin

import java.text.MessageFormat
import java.util.ResourceBundle

object CodeWithMeBackendBundle {
  private const val BUNDLE = "messages.CodeWithMeBackendBundle"

  fun message(key: String, vararg params: Any): String = MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), *params)
}
