// Stand-in for the JavaScript plug-in's JSImportDescriptorBuilder: how an element is imported.
package com.intellij.lang.ecmascript6.actions;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.javascript.modules.imports.JSImportExportType;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.psi.PsiElement;

public final class JSImportDescriptorBuilder {
  /** A default export by default import, another exported name by name; null for a whole file. */
  public static JSImportExportType getImportType(PsiElement element, PsiElement place) {
    if (!(element instanceof JSFile.ExportedElement exported)) return null;
    return exported.name().equals("default") ? ES6ImportPsiUtil.ImportExportType.DEFAULT : ES6ImportPsiUtil.ImportExportType.SPECIFIER;
  }

  public static ES6ImportExportDeclaration.ImportExportPrefixKind detectPrefixKind(PsiElement element, PsiElement place) {
    return ES6ImportExportDeclaration.ImportExportPrefixKind.IMPORT;
  }
}
