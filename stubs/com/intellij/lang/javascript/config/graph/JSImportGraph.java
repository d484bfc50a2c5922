// Stand-in for the JavaScript plug-in's JSImportGraph: the files reached through imports from a file.
package com.intellij.lang.javascript.config.graph;

import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.config.JSFileImports;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

public final class JSImportGraph {
  private final JSFileImports imports;

  public JSImportGraph(JSFileImports imports) { this.imports = imports; }

  public boolean containsFile(VirtualFile file) {
    if (imports.file() == null) return false;
    Set<JSFile> seen = new HashSet<>();
    Deque<JSFile> queue = new ArrayDeque<>(java.util.List.of(imports.file()));
    while (!queue.isEmpty()) {
      JSFile next = queue.poll();
      if (!seen.add(next)) continue;
      if (next != imports.file() && file.equals(next.getVirtualFile())) return true;
      for (ES6ImportDeclaration declaration : next.getImportDeclarations()) {
        for (PsiElement element : declaration.getFromClause().resolveReferencedElements()) queue.add((JSFile)element);
      }
    }
    return false;
  }
}
