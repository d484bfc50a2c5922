// Stand-in for the platform's text formatting helpers.
package com.intellij.openapi.util.text

object Formats {
  @JvmStatic
  fun formatDuration(duration: java.time.Duration): String = "${duration.toMillis()} ms"
}
