// Stand-in for the JavaScript plug-in's import declaration, as the scanner found it in a file.
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.project.Project;

public final class ES6ImportDeclaration implements ES6ImportExportDeclaration {
  private final JSFile file;
  private final ES6FromClause fromClause;

  public ES6ImportDeclaration(JSFile file, String quotedModule) {
    this.file = file;
    fromClause = new ES6FromClause(file, quotedModule);
  }

  public ES6FromClause getFromClause() { return fromClause; }

  @Override
  public Project getProject() { return file.getProject(); }

  @Override
  public JSFile getContainingFile() { return file; }
}
