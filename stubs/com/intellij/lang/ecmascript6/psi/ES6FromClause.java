// Stand-in for the JavaScript plug-in's from clause: the quoted module name and the file it resolves to.
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.psi.PsiElement;

import java.util.Collection;

public final class ES6FromClause {
  private final JSFile file;
  private final String referenceText;

  ES6FromClause(JSFile file, String referenceText) {
    this.file = file;
    this.referenceText = referenceText;
  }

  public String getReferenceText() { return referenceText; }

  public Collection<PsiElement> resolveReferencedElements() {
    JSFile module = file.resolveModule(referenceText.substring(1, referenceText.length() - 1));
    return module == null ? java.util.List.of() : java.util.List.of(module);
  }
}
