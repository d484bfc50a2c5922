// Stand-in for the host platform's FileUtil.
package com.intellij.openapi.util.io;

public final class FileUtil {
  public static String toSystemIndependentName(String path) { return path.replace('\\', '/'); }
}
