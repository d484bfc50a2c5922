// Stand-in for the JavaScript plug-in's import/export declaration.
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;

public interface ES6ImportExportDeclaration extends JSElement {
  enum ImportExportPrefixKind { IMPORT, TYPE }
}
