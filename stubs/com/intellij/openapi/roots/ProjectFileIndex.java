// Stand-in for the host platform's ProjectFileIndex: the project's base directory is its only content root.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

public final class ProjectFileIndex {
  private final Project project;

  ProjectFileIndex(Project project) { this.project = project; }

  public static ProjectFileIndex getInstance(Project project) { return ProjectRootManager.getInstance(project).getFileIndex(); }

  public VirtualFile getContentRootForFile(VirtualFile file) {
    VirtualFile root = ProjectUtil.guessProjectDir(project);
    return root != null && VfsUtilCore.isAncestor(root, file, false) ? root : null;
  }
}
