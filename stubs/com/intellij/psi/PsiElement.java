// Stand-in for the host platform's PsiElement: a node of a parsed file.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public interface PsiElement {
  Project getProject();

  PsiFile getContainingFile();
}
