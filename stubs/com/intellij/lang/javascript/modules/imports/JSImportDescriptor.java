// Stand-in for the JavaScript plug-in's import descriptor: what is imported, and from which module name.
package com.intellij.lang.javascript.modules.imports;

public interface JSImportDescriptor extends JSImportedElementDescriptor {
  JSModuleDescriptor getModuleDescriptor();

  default String getModuleName() { return getModuleDescriptor().getModuleName(); }

  /** 0 is low; candidates of normal rank have a higher one. */
  int getPriority();
}
