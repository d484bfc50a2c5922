// Stand-in for the Node.js plug-in's lookup of packages that a package manager installs without node_modules; none here.
package com.intellij.javascript.nodejs.library.yarn.pnp;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class YarnPnpManager {
  public static YarnPnpManager getInstance(Project project) { return project.getService(YarnPnpManager.class); }

  public VirtualFile findInstalledPackageDir(VirtualFile packageJson, String packageName) { return null; }
}
