// Stand-in for the Node.js plug-in's PackageJsonData: the fields of a package.json that import names depend on.
package com.intellij.javascript.nodejs;

import com.intellij.json.JsonFiles;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathMappings;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PackageJsonData {
  private final Map<String, Object> json;

  private PackageJsonData(Map<String, Object> json) { this.json = json; }

  /**
   * Parses the file anew on each call, where the plug-in caches the data per file until it
   * changes.
   */
  public static PackageJsonData getOrCreate(VirtualFile packageJson) { return new PackageJsonData(JsonFiles.readObject(packageJson)); }

  private String string(String key) { return json.get(key) instanceof String s ? s : null; }

  public String getName() { return string("name"); }

  public String getVersion() { return string("version"); }

  public String getMain() { return string("main"); }

  public String getTypings() { return string("types") != null ? string("types") : string("typings"); }

  public boolean hasTypings() { return getTypings() != null || !getTypingsVersionMappings().isEmpty(); }

  /** "typesVersions": version range to path mappings, in the file's order. */
  public Map<String, JSModulePathMappings<JSModulePathSubstitution>> getTypingsVersionMappings() {
    Map<String, JSModulePathMappings<JSModulePathSubstitution>> result = new LinkedHashMap<>();
    if (json.get("typesVersions") instanceof Map<?, ?> versions) {
      versions.forEach((range, paths) -> result.put(String.valueOf(range), JSModulePathMappings.fromJson(paths)));
    }
    return result;
  }

  public String getPublishConfigDirectory() {
    return json.get("publishConfig") instanceof Map<?, ?> config && config.get("directory") instanceof String s ? s : null;
  }

  /** dependencies, devDependencies and peerDependencies: name to version. */
  public Map<String, String> getAllDependencies() {
    Map<String, String> result = new LinkedHashMap<>();
    for (String key : new String[]{"dependencies", "devDependencies", "peerDependencies"}) {
      if (json.get(key) instanceof Map<?, ?> map) map.forEach((name, version) -> result.put(String.valueOf(name), String.valueOf(version)));
    }
    return result;
  }
}
