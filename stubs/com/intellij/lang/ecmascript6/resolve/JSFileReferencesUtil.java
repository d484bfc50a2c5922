// Stand-in for the JavaScript plug-in's JSFileReferencesUtil.
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

public final class JSFileReferencesUtil {
  public static boolean isRelative(String path) {
    return path.equals(".") || path.equals("..") || path.startsWith("./") || path.startsWith("../");
  }

  /** The longest of the extensions that name ends with, null when none. */
  public static String findExtension(String name, String[] extensions) {
    String result = null;
    for (String extension : extensions) {
      if (name.endsWith(extension) && (result == null || extension.length() > result.length())) result = extension;
    }
    return result;
  }

  public static String getFileNameWithoutExtension(String name, String[] extensions) {
    String extension = findExtension(name, extensions);
    return extension == null ? name : name.substring(0, name.length() - extension.length());
  }

  /** The shortest path of file below one of the contexts, null when it is below none. */
  public static String getShortestPathInContexts(VirtualFile file, Collection<VirtualFile> contexts, boolean relative) {
    String result = null;
    for (VirtualFile context : contexts) {
      String path = VfsUtilCore.getRelativePath(file, context);
      if (path != null && (result == null || path.length() < result.length())) result = path;
    }
    return result;
  }
}
