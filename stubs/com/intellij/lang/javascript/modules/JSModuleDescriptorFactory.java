// Stand-in for the JavaScript plug-in's JSModuleDescriptorFactory.
package com.intellij.lang.javascript.modules;

import com.intellij.lang.javascript.modules.imports.JSModuleDescriptor;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

public final class JSModuleDescriptorFactory {
  /** A name for a file loses the first of the extensions (longest first) that it ends with, unless EXACT. */
  public static JSModuleDescriptor createModuleDescriptor(String name, VirtualFile moduleOrDirectory, VirtualFile resolved,
                                                          PsiElement place, String[] extensions,
                                                          JSModuleNameInfo.ExtensionSettings settings) {
    if (settings != JSModuleNameInfo.ExtensionSettings.EXACT && !moduleOrDirectory.isDirectory()) {
      for (String extension : extensions) {
        if (name.endsWith(extension)) {
          name = name.substring(0, name.length() - extension.length());
          break;
        }
      }
    }
    return new JSModuleNameInfo(name, moduleOrDirectory, resolved);
  }

  public static boolean isDirectoryImportAvailable(PsiElement place, String extension) { return true; }
}
