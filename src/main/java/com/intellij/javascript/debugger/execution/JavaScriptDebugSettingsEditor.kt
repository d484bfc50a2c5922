/*
 * Holds a shared browser filter. getEngines is queried again on every test, so the filter always
 * reflects the current engine list.
 */
package com.intellij.javascript.debugger.execution

import com.intellij.ide.browsers.WebBrowser
import com.intellij.javascript.debugger.getEngines
import com.intellij.openapi.util.Condition

class JavaScriptDebugSettingsEditor {
  companion object {
    /** Browsers that some debug engine can debug. */
    val BROWSER_CONDITION: Condition<WebBrowser> = Condition { browser -> getEngines().any { it.browserFamily == browser.family } }
  }
}
