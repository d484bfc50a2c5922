// Stand-in for the host platform's ProjectRootManager: the project's base directory is its only content root.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;

public final class ProjectRootManager {
  private final ProjectFileIndex index;

  public ProjectRootManager(Project project) { index = new ProjectFileIndex(project); }

  public static ProjectRootManager getInstance(Project project) { return project.getService(ProjectRootManager.class); }

  public ProjectFileIndex getFileIndex() { return index; }
}
