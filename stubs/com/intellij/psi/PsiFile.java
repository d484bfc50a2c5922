// Stand-in for the host platform's PsiFile.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
  default PsiFile getOriginalFile() { return this; }

  VirtualFile getVirtualFile();
}
