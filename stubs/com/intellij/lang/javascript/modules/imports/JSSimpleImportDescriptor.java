// Stand-in for the JavaScript plug-in's JSSimpleImportDescriptor; equal when module and imported element are.
package com.intellij.lang.javascript.modules.imports;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Objects;

public class JSSimpleImportDescriptor implements JSImportDescriptor {
  private final JSModuleDescriptor moduleDescriptor;
  private final JSImportedElementDescriptor element;

  public JSSimpleImportDescriptor(JSModuleDescriptor moduleDescriptor, JSImportedElementDescriptor element) {
    this.moduleDescriptor = moduleDescriptor;
    this.element = element instanceof JSSimpleImportDescriptor simple ? simple.element : element;
  }

  public JSSimpleImportDescriptor(VirtualFile module, String moduleName, JSImportedElementDescriptor element) {
    this(new Named(moduleName, module), element);
  }

  private record Named(String getModuleName, VirtualFile getModule) implements JSModuleDescriptor { }

  @Override
  public JSModuleDescriptor getModuleDescriptor() { return moduleDescriptor; }

  @Override
  public int getPriority() { return 1; }

  @Override
  public String getExportedName() { return element.getExportedName(); }

  @Override
  public String getImportedName() { return element.getImportedName(); }

  @Override
  public JSImportExportType getImportType() { return element.getImportType(); }

  @Override
  public ES6ImportExportDeclaration.ImportExportPrefixKind getImportExportPrefixKind() { return element.getImportExportPrefixKind(); }

  @Override
  public boolean equals(Object o) {
    return o instanceof JSSimpleImportDescriptor d && d.moduleDescriptor.equals(moduleDescriptor) && d.element.equals(element);
  }

  @Override
  public int hashCode() { return Objects.hash(moduleDescriptor, element); }
}
