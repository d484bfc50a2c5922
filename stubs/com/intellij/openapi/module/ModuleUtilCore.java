// Stand-in for the host platform's ModuleUtilCore; the stand-in project has no modules.
package com.intellij.openapi.module;

import com.intellij.psi.PsiElement;

public final class ModuleUtilCore {
  public static Module findModuleForPsiElement(PsiElement element) { return null; }
}
