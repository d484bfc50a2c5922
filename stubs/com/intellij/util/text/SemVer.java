// Stand-in for the host platform's SemVer.
package com.intellij.util.text;

public final class SemVer {
  private final String raw;
  private final int major, minor, patch;

  public SemVer(String raw, int major, int minor, int patch) {
    this.raw = raw;
    this.major = major;
    this.minor = minor;
    this.patch = patch;
  }

  public static SemVer parseFromText(String text) {
    String[] parts = text.split("[.\\-+]");
    try {
      return parts.length < 3 ? null : new SemVer(text, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  public int getMajor() { return major; }

  public boolean isGreaterOrEqualThan(int major, int minor, int patch) {
    return this.major != major ? this.major > major : this.minor != minor ? this.minor > minor : this.patch >= patch;
  }

  @Override
  public boolean equals(Object o) { return o instanceof SemVer v && v.major == major && v.minor == minor && v.patch == patch; }

  @Override
  public int hashCode() { return (major * 31 + minor) * 31 + patch; }

  @Override
  public String toString() { return raw; }
}
