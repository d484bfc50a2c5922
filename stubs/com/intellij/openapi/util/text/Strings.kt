// Stand-in for the host platform's string helpers.
package com.intellij.openapi.util.text

object Strings {
  fun isEmpty(s: CharSequence?): Boolean = s.isNullOrEmpty()
}
