/*
 * Maps between a local package's source directory and the directory it is installed under. Files
 * are matched by their path relative to each root. A file under the installed directory finds its
 * counterpart under the source directory, and a source file gets an import path that starts with
 * the package name.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A local package linked into node_modules: files below the link are the package's own files.
 */
public class JSSymlinkLinkedProject implements JSLinkedProject {
  @NotNull private final VirtualFile myRoot;
  @NotNull private final VirtualFile myLinkedPackage;
  @NotNull private final String myPackageName;

  public JSSymlinkLinkedProject(@NotNull VirtualFile root, @NotNull VirtualFile linkedPackage, @NotNull String packageName) {
    myRoot = root;
    myLinkedPackage = linkedPackage;
    myPackageName = packageName;
  }

  @Override
  public @NotNull VirtualFile getSourceRoot() {
    return myRoot;
  }

  @Override
  public @NotNull VirtualFile getLinkedPackageRoot() {
    return myLinkedPackage;
  }

  @Override
  public @NotNull String getPackageName() {
    return myPackageName;
  }

  @Override
  public @Nullable VirtualFile getSourceFileByLinkedFile(@NotNull VirtualFile linkedFile) {
    // Null when the file is not under the installed directory. For example,
    // node_modules/@ws/lib/src/a.ts gives src/a.ts, which is then looked up under the source root;
    // that lookup can also give null.
    String path = VfsUtilCore.getRelativePath(linkedFile, myLinkedPackage);
    return path == null ? null : myRoot.findFileByRelativePath(path);
  }

  @Override
  public @Nullable String getLinkedPath(@NotNull VirtualFile file) {
    String path = VfsUtilCore.getRelativePath(file, myRoot);
    if (path == null) return null;
    // The source root itself gives the bare package name, and a file below it gives the name plus
    // its path; for example, @ws/lib with src/a.ts gives @ws/lib/src/a.ts.
    return path.isEmpty() ? myPackageName : myPackageName + "/" + path;
  }
}
