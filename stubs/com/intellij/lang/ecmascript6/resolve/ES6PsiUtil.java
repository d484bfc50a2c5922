// Stand-in for the JavaScript plug-in's ES6PsiUtil: every scanned file is an external (ES6) module.
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.psi.PsiElement;

public final class ES6PsiUtil {
  public static boolean isExternalModule(PsiElement element) { return element instanceof JSFile; }

  public static PsiElement findExternalModule(PsiElement element) {
    return element.getContainingFile() instanceof JSFile file ? file : null;
  }
}
