// Stand-in for the host platform's PsiManager: one parsed JSFile per script file of the project, kept while it lives.
package com.intellij.psi;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PsiManager {
  private final Project project;
  private final Map<VirtualFile, JSFile> files = new ConcurrentHashMap<>();

  public PsiManager(Project project) { this.project = project; }

  public static PsiManager getInstance(Project project) { return project.getService(PsiManager.class); }

  public PsiFile findFile(VirtualFile file) {
    if (file == null || file.isDirectory() || !file.getName().matches(".*\\.[cm]?[jt]sx?")) return null;
    return files.computeIfAbsent(file, f -> new JSFile(project, f));
  }
}
