package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * A local package that the package manager installs in place: it is its own linked package.
 */
public class JSReferenceProject extends JSSymlinkLinkedProject {
  public JSReferenceProject(@NotNull VirtualFile root, @NotNull String packageName) {
    super(root, root, packageName);
  }
}
