// Stand-in for the host platform's VfsUtilCore: path arithmetic on VirtualFiles.
package com.intellij.openapi.vfs;

import java.nio.file.Path;

public final class VfsUtilCore {
  public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
    Path a = ancestor.toNioPath(), f = file.toNioPath();
    return f.startsWith(a) && !(strict && a.equals(f));
  }

  public static VirtualFile getCommonAncestor(VirtualFile a, VirtualFile b) {
    for (VirtualFile dir = a; dir != null; dir = dir.getParent()) {
      if (isAncestor(dir, b, false)) return dir;
    }
    return null;
  }

  /** The path of file below ancestor ("" for the ancestor itself), null when it is not below. */
  public static String getRelativePath(VirtualFile file, VirtualFile ancestor) {
    if (!isAncestor(ancestor, file, false)) return null;
    return ancestor.toNioPath().relativize(file.toNioPath()).toString().replace('\\', '/');
  }

  /** The path from src (from its directory when src is a file) to dst, with ".." steps where needed. */
  public static String findRelativePath(VirtualFile src, VirtualFile dst, char separator) {
    VirtualFile from = src.isDirectory() ? src : src.getParent();
    if (from == null || from.toNioPath().getRoot() == null || !from.toNioPath().getRoot().equals(dst.toNioPath().getRoot())) return null;
    return from.toNioPath().relativize(dst.toNioPath()).toString().replace('\\', '/').replace('/', separator);
  }
}
