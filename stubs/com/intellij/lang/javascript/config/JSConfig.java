// Stand-in for the JavaScript plug-in's JSConfig: baseUrl and paths of a tsconfig.json or jsconfig.json.
package com.intellij.lang.javascript.config;

import com.intellij.json.JsonFiles;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathMappings;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;

public final class JSConfig {
  private final VirtualFile configDirectory;
  private final VirtualFile mappingRoot;
  private final JSModulePathMappings<JSModulePathSubstitution> pathMappings;

  public JSConfig(VirtualFile configFile) {
    configDirectory = configFile.getParent();
    Object options = JsonFiles.readObject(configFile).get("compilerOptions");
    Map<?, ?> compilerOptions = options instanceof Map<?, ?> map ? map : Map.of();
    Object baseUrl = compilerOptions.get("baseUrl");
    pathMappings = JSModulePathMappings.fromJson(compilerOptions.get("paths"));
    mappingRoot = baseUrl instanceof String url ? configDirectory.findFileByRelativePath(url)
                  : compilerOptions.containsKey("paths") ? configDirectory : null;
  }

  /** baseUrl, else the config's directory when it has paths. */
  public VirtualFile getMappingRoot() { return mappingRoot; }

  public VirtualFile getConfigDirectory() { return configDirectory; }

  public JSModulePathMappings<JSModulePathSubstitution> getPathMappings() { return pathMappings; }
}
