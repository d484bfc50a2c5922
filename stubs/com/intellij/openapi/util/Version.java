// Stand-in for the host platform's Version: major.minor.bugfix, parsed from the leading numbers.
package com.intellij.openapi.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Version {
  private static final Pattern PATTERN = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");
  public final int major;
  public final int minor;
  public final int bugfix;

  public Version(int major, int minor, int bugfix) {
    this.major = major;
    this.minor = minor;
    this.bugfix = bugfix;
  }

  public static Version parseVersion(String text) {
    Matcher m = PATTERN.matcher(text);
    if (!m.lookingAt()) return null;
    return new Version(Integer.parseInt(m.group(1)), m.group(2) == null ? 0 : Integer.parseInt(m.group(2)),
                       m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
  }

  @Override
  public String toString() { return major + "." + minor + "." + bugfix; }
}
