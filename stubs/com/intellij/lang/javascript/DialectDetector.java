// Stand-in for the JavaScript plug-in's DialectDetector: the dialect by the file's extension.
package com.intellij.lang.javascript;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public final class DialectDetector {
  public static boolean isTypeScript(PsiElement element) {
    PsiFile file = element.getContainingFile();
    VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
    return virtualFile != null && virtualFile.getName().matches(".*\\.[cm]?tsx?");
  }
}
