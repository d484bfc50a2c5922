// Stand-in for the JavaScript plug-in's code style settings: the project's module names never to import from.
package com.intellij.lang.javascript.formatter;

import com.intellij.psi.PsiElement;

public final class JSCodeStyleSettings {
  private String[] blacklistImports = new String[0];

  public static JSCodeStyleSettings getSettings(PsiElement element) { return element.getProject().getService(JSCodeStyleSettings.class); }

  public String[] getBlacklistImports() { return blacklistImports; }

  public void setBlacklistImports(String... names) { blacklistImports = names; }
}
