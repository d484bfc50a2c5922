// Stand-in for the host platform's PlatformUtils: the running product is the host setting -Didea.platform.prefix.
package com.intellij.util;

public final class PlatformUtils {
  private PlatformUtils() { }

  public static String getPlatformPrefix() { return System.getProperty("idea.platform.prefix", "Idea"); }

  public static boolean isPyCharm() { return getPlatformPrefix().startsWith("Python"); }
}
