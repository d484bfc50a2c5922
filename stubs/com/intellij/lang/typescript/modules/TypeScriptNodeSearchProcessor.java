// Stand-in for the TypeScript plug-in's node_modules search: typings first, and a declaration file beside a script.
package com.intellij.lang.typescript.modules;

import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.openapi.vfs.VirtualFile;

public class TypeScriptNodeSearchProcessor extends NodeModuleDirectorySearchProcessor {
  public TypeScriptNodeSearchProcessor(String[] extensions) { super(extensions); }

  @Override
  public boolean useTypings() { return true; }

  @Override
  public VirtualFile findFile(VirtualFile dir, String path) {
    String base = path.replaceFirst("\\.[cm]?jsx?$", "");
    if (!base.equals(path)) {
      for (String extension : extensions) {
        VirtualFile file = dir.findFileByRelativePath(base + extension);
        if (file != null && !file.isDirectory()) return file;
      }
    }
    return super.findFile(dir, path);
  }
}
