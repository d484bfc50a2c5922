/*
 * Finds the other local package directories that a package directory depends on, reading every
 * dependency from its package.json. A dependency counts when its version names a relative
 * directory. It also counts when its node_modules entry resolves, through a link, to another
 * directory.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class JSCrossLocalPackageImports {
  private JSCrossLocalPackageImports() {
  }

  /**
   * The local packages that the package at placeRoot depends on: by a "file:" or "link:" version, or installed as a
   * link in its node_modules. Canonical directories.
   */
  @NotNull
  public static Set<VirtualFile> detectRelatedRoots(@NotNull Project project, @NotNull VirtualFile placeRoot) {
    Set<VirtualFile> roots = new HashSet<>();
    VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(placeRoot);
    // A place root without a package.json yields an empty set.
    if (packageJson == null) return roots;
    for (Map.Entry<String, String> dependency : PackageJsonData.getOrCreate(packageJson).getAllDependencies().entrySet()) {
      String version = dependency.getValue();
      if (version.startsWith("file:") || version.startsWith("link:")) {
        // Both prefixes are five characters long, so the rest is a path looked up from the place
        // root; for example, file:../lib looks up ../lib.
        VirtualFile dir = placeRoot.findFileByRelativePath(version.substring(5));
        // Only an existing directory is kept, stored as its canonical file. A plain file or a
        // missing path is dropped, and the set merges duplicates.
        if (dir != null && dir.isDirectory()) roots.add(dir.getCanonicalFile());
        continue;
      }
      VirtualFile installed = placeRoot.findFileByRelativePath("node_modules/" + dependency.getKey());
      VirtualFile canonical = installed == null ? null : installed.getCanonicalFile();
      // An entry that is its own canonical file is an ordinary install and is skipped; only an
      // entry that resolves elsewhere counts.
      if (canonical != null && !canonical.equals(installed)) roots.add(canonical);
    }
    return roots;
  }
}
