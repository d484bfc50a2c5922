// Stand-in for the JavaScript plug-in's description of what an import brings in.
package com.intellij.lang.javascript.modules.imports;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;

public interface JSImportedElementDescriptor {
  String getExportedName();

  String getImportedName();

  JSImportExportType getImportType();

  ES6ImportExportDeclaration.ImportExportPrefixKind getImportExportPrefixKind();
}
