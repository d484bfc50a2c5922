// Stand-in for the JavaScript plug-in's JavaScriptSupportLoader: the language dialects.
package com.intellij.lang.javascript;

public final class JavaScriptSupportLoader {
  public static final String ECMA_SCRIPT_6 = "ECMAScript 6";

  private JavaScriptSupportLoader() { }
}
