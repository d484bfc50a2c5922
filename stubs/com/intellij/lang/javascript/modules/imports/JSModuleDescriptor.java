// Stand-in for the JavaScript plug-in's module descriptor: a module name and the file or directory it names.
package com.intellij.lang.javascript.modules.imports;

import com.intellij.openapi.vfs.VirtualFile;

public interface JSModuleDescriptor {
  String getModuleName();

  VirtualFile getModule();
}
