// Stand-in for the host platform's VirtualFile: a file at an absolute, normalized path on the local disk
// (links are not resolved but by getCanonicalFile); two files are equal when their paths are.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.UserDataHolderBase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class VirtualFile extends UserDataHolderBase {
  public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];

  private final Path path;

  protected VirtualFile(Path path) { this.path = path.toAbsolutePath().normalize(); }

  public Path toNioPath() { return path; }

  public String getPath() { return path.toString().replace('\\', '/'); }

  public String getName() { return path.getFileName() == null ? "/" : path.getFileName().toString(); }

  public VirtualFile getParent() { return path.getParent() == null ? null : new VirtualFile(path.getParent()); }

  /**
   * This method, findChild and getChildren read the disk on each call, while the platform answers
   * from its snapshot of the file system until that snapshot is refreshed.
   */
  public boolean isDirectory() { return Files.isDirectory(path); }

  public VirtualFile findChild(String name) {
    Path child = path.resolve(name);
    return Files.exists(child) ? new VirtualFile(child) : null;
  }

  public VirtualFile findFileByRelativePath(String relativePath) {
    Path target = path;
    for (String part : relativePath.split("/")) {
      if (part.isEmpty() || part.equals(".")) continue;
      target = part.equals("..") ? target.getParent() : target.resolve(part);
      if (target == null) return null;
    }
    return Files.exists(target) ? new VirtualFile(target) : null;
  }

  public VirtualFile[] getChildren() {
    if (!isDirectory()) return EMPTY_ARRAY;
    try (Stream<Path> children = Files.list(path)) {
      return children.sorted().map(VirtualFile::new).toArray(VirtualFile[]::new);
    }
    catch (IOException e) {
      return EMPTY_ARRAY;
    }
  }

  public VirtualFile getCanonicalFile() {
    try {
      return new VirtualFile(path.toRealPath());
    }
    catch (IOException e) {
      return null;
    }
  }

  public byte[] contentsToByteArray() throws IOException { return Files.readAllBytes(path); }

  @Override
  public boolean equals(Object o) { return o instanceof VirtualFile f && f.path.equals(path); }

  @Override
  public int hashCode() { return path.hashCode(); }

  @Override
  public String toString() { return "file://" + getPath(); }
}
