// Stand-in for the Node.js plug-in's NodeModuleDirectorySearchProcessor: finds a module file by its extensions.
package com.intellij.javascript.nodejs;

import com.intellij.openapi.vfs.VirtualFile;

public class NodeModuleDirectorySearchProcessor {
  protected final String[] extensions;

  public NodeModuleDirectorySearchProcessor(String[] extensions) { this.extensions = extensions; }

  public boolean useTypings() { return false; }

  /** path below dir as a file, with one of the extensions, or as a directory with an index file. */
  public VirtualFile findFile(VirtualFile dir, String path) {
    VirtualFile exact = dir.findFileByRelativePath(path);
    if (exact != null && !exact.isDirectory()) return exact;
    for (String suffix : new String[]{"", "/index"}) {
      for (String extension : extensions) {
        VirtualFile file = dir.findFileByRelativePath(path + suffix + extension);
        if (file != null && !file.isDirectory()) return file;
      }
    }
    return null;
  }
}
