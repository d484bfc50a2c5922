// Stand-in for the JavaScript plug-in's TypeScriptUtil.
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.openapi.vfs.VirtualFile;

public final class TypeScriptUtil {
  public static boolean isDefinitionFile(VirtualFile file) { return !file.isDirectory() && file.getName().matches(".*\\.d\\.[cm]?ts"); }
}
