// Stand-in for the host's web resource roots settings; the stand-in project configures none.
package com.intellij.webcore.resourceRoots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;
import java.util.List;

public final class WebResourcesPathsConfiguration {
  public static WebResourcesPathsConfiguration getInstance(Project project) { return null; }

  public Collection<VirtualFile> getResourceDirectories() { return List.of(); }
}
