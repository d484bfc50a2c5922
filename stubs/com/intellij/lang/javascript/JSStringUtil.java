// Stand-in for the JavaScript plug-in's JSStringUtil.
package com.intellij.lang.javascript;

public final class JSStringUtil {
  public static String unquoteStringLiteralValue(String text) {
    return text.length() >= 2 && "'\"`".indexOf(text.charAt(0)) >= 0 && text.charAt(text.length() - 1) == text.charAt(0)
           ? text.substring(1, text.length() - 1) : text;
  }
}
