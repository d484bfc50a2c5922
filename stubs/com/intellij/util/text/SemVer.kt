// Stand-in for the host platform's SemVer.
package com.intellij.util.text

class SemVer(private val raw: String, val major: Int, val minor: Int, val patch: Int) {
  fun isGreaterOrEqualThan(major: Int, minor: Int, patch: Int) = compareValuesBy(this, SemVer("", major, minor, patch), { it.major }, { it.minor }, { it.patch }) >= 0

  override fun equals(other: Any?) = other is SemVer && other.major == major && other.minor == minor && other.patch == patch

  override fun hashCode() = (major * 31 + minor) * 31 + patch

  override fun toString() = raw

  companion object {
    @JvmStatic
    fun parseFromText(text: String): SemVer? =
      Regex("(\\d+)\\.(\\d+)\\.(\\d+).*").matchEntire(text)?.groupValues?.let { SemVer(text, it[1].toInt(), it[2].toInt(), it[3].toInt()) }
  }
}
