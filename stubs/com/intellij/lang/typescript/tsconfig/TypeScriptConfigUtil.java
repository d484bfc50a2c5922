// Stand-in for the TypeScript plug-in's TypeScriptConfigUtil.
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.config.JSConfig;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.util.Collection;
import java.util.List;

public final class TypeScriptConfigUtil {
  /** The nearest tsconfig.json (or jsconfig.json) in the file's directory or above it. */
  public static JSConfig getConfigForPsiFile(PsiFile file, boolean original) {
    VirtualFile virtualFile = file.getVirtualFile();
    for (VirtualFile dir = virtualFile == null ? null : virtualFile.getParent(); dir != null; dir = dir.getParent()) {
      for (String name : new String[]{"tsconfig.json", "jsconfig.json"}) {
        VirtualFile config = dir.findChild(name);
        if (config != null && !config.isDirectory()) return new JSConfig(config);
      }
    }
    return null;
  }

  /** Matches a path that any of the globs matches; null for no globs. */
  public static PathMatcher getPathMatcher(Collection<String> globs) {
    if (globs.isEmpty()) return null;
    List<PathMatcher> matchers = globs.stream().map(g -> FileSystems.getDefault().getPathMatcher("glob:" + g)).toList();
    return path -> matchers.stream().anyMatch(m -> m.matches(path));
  }
}
