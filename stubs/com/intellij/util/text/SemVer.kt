// Stand-in for the host platform's SemVer: major.minor.patch, compared numerically.
package com.intellij.util.text

class SemVer(private val raw: String, val major: Int, val minor: Int, val patch: Int) : Comparable<SemVer> {
  fun isGreaterOrEqualThan(major: Int, minor: Int, patch: Int) = this >= SemVer("", major, minor, patch)

  override fun compareTo(other: SemVer) = compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch })

  override fun equals(other: Any?) = other is SemVer && compareTo(other) == 0

  override fun hashCode() = (major * 31 + minor) * 31 + patch

  override fun toString() = raw

  companion object {
    /** Reads `1.2.3`, also with a leading `v`/`=`/`~`/`^`, a pre-release suffix or missing minor and patch numbers. */
    @JvmStatic
    fun parseFromText(text: String?): SemVer? {
      val items = text?.trim()?.replaceFirst(Regex("^[v=~^]+"), "")?.split('-', '+')?.first()?.split('.') ?: return null
      val parts = items.take(3).map { it.toIntOrNull() ?: return null } + listOf(0, 0)
      return SemVer(text.trim(), parts[0], parts[1], parts[2])
    }
  }
}
