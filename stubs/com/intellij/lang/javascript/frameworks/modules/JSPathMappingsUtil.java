// Stand-in for the JavaScript plug-in's JSPathMappingsUtil.
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

public final class JSPathMappingsUtil {
  public static VirtualFile getPathRelativeBaseUrlOrSelfIfAbsolute(VirtualFile baseUrl, String path) {
    return path.startsWith("/") ? LocalFileSystem.getInstance().findFileByPath(path) : baseUrl.findFileByRelativePath(path);
  }

  public static JSModulePattern createPatternForString(String pattern, boolean canStartWith) {
    int star = pattern.indexOf('*');
    return star < 0 ? new JSModulePattern(pattern, "", false, canStartWith)
                    : new JSModulePattern(pattern.substring(0, star), pattern.substring(star + 1), true, canStartWith);
  }

  /** The pattern with the longest fixed prefix that matches path, and the part its "*" stands for. */
  public static Pair<JSModulePattern, String> findMaxElementByPaths(String path, List<JSModulePattern> patterns) {
    Pair<JSModulePattern, String> best = null;
    for (JSModulePattern pattern : patterns) {
      String matched = pattern.match(path);
      if (matched != null && (best == null || best.first.prefix().length() < pattern.prefix().length())) best = Pair.create(pattern, matched);
    }
    return best;
  }
}
