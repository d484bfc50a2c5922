// Stand-in for the host platform's Strings.
package com.intellij.openapi.util.text;

public final class Strings {
  private Strings() { }

  public static boolean isEmpty(CharSequence s) {
    return s == null || s.isEmpty();
  }

  public static boolean containsAnyChar(String value, String chars) {
    return value.chars().anyMatch(c -> chars.indexOf(c) >= 0);
  }
}
