// Stand-in for the TypeScript plug-in's JSFileImportsFactory.
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.config.JSConfig;
import com.intellij.lang.javascript.config.JSFileImports;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;

public final class JSFileImportsFactory {
  public static JSFileImports createFileExports(Project project, JSConfig config, VirtualFile file) {
    return new JSFileImports((JSFile)PsiManager.getInstance(project).findFile(file));
  }
}
