package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A local package that the place's package reaches under a package name, e.g. through a link in node_modules.
 */
public interface JSLinkedProject {
  /** The package's own directory. */
  @NotNull
  VirtualFile getSourceRoot();

  /** The directory that the package is installed under, e.g. node_modules/@ws/lib. */
  @NotNull
  VirtualFile getLinkedPackageRoot();

  @NotNull
  String getPackageName();

  /** The file of the source root that a file of the installed package is. */
  @Nullable
  VirtualFile getSourceFileByLinkedFile(@NotNull VirtualFile linkedFile);

  /** The package name and the path of a file below the source root; null for a file outside it. */
  @Nullable
  String getLinkedPath(@NotNull VirtualFile file);
}
