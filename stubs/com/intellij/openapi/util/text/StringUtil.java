// Stand-in for the host platform's StringUtil.
package com.intellij.openapi.util.text;

public final class StringUtil {
  public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

  public static String notNullize(String s) { return s == null ? "" : s; }
}
