// Stand-in for the JavaScript plug-in's JSExactFileReference: the entry file of a package directory.
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.openapi.vfs.VirtualFile;

public final class JSExactFileReference {
  /** package.json's typings (when the processor looks for them) or main, else the directory's index file. */
  public static VirtualFile resolveForNpmPackages(VirtualFile dir, NodeModuleDirectorySearchProcessor processor) {
    if (!dir.isDirectory()) return null;
    VirtualFile packageJson = dir.findChild("package.json");
    if (packageJson != null) {
      PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
      for (String entry : new String[]{processor.useTypings() ? data.getTypings() : null, data.getMain()}) {
        VirtualFile file = entry == null ? null : processor.findFile(dir, entry);
        if (file != null) return file;
      }
    }
    return processor.findFile(dir, "index");
  }
}
