// Stand-in for the JavaScript plug-in's JSModuleNameInfo: a module name, what it names and the file it resolves to.
package com.intellij.lang.javascript.modules;

import com.intellij.lang.javascript.modules.imports.JSModuleDescriptor;
import com.intellij.openapi.vfs.VirtualFile;

public record JSModuleNameInfo(String getModuleName, VirtualFile getModule, VirtualFile getResolvedFile) implements JSModuleDescriptor {
  /** EXACT keeps a name as written; STRIP_EXTENSION drops a file's extension. */
  public enum ExtensionSettings { EXACT, STRIP_EXTENSION }
}
