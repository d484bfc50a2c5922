// Stand-in for the host platform's Version: major.minor.bugfix, parsed from the leading numbers.
package com.intellij.openapi.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Version {
  public final int major;
  public final int minor;
  public final int bugfix;

  public Version(int major, int minor, int bugfix) {
    this.major = major;
    this.minor = minor;
    this.bugfix = bugfix;
  }

  public static Version parseVersion(String text) {
    Matcher m = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?").matcher(text);
    if (!m.lookingAt()) return null;
    int[] n = new int[3];
    for (int i = 0; i < 3; i++) n[i] = m.group(i + 1) == null ? 0 : Integer.parseInt(m.group(i + 1));
    return new Version(n[0], n[1], n[2]);
  }

  @Override
  public String toString() { return major + "." + minor + "." + bugfix; }
}
