// Stand-in for the host platform's LocalFileSystem: VirtualFiles over java.nio paths.
package com.intellij.openapi.vfs;

import java.nio.file.Files;
import java.nio.file.Path;

public final class LocalFileSystem {
  private static final LocalFileSystem instance = new LocalFileSystem();

  public static LocalFileSystem getInstance() { return instance; }

  /**
   * Checks the disk on every call and wraps a new VirtualFile, unlike the platform's cached VFS,
   * which can miss files made since its last refresh.
   */
  public VirtualFile findFileByNioFile(Path path) { return Files.exists(path) ? new VirtualFile(path) : null; }

  public VirtualFile findFileByPath(String path) { return findFileByNioFile(Path.of(path)); }
}
