// Stand-in for the JavaScript plug-in's TypeScript module declaration; the scanner never makes one.
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;

public interface TypeScriptModule extends JSElement {
  boolean isExternal();
}
