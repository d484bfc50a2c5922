// Stand-in for the JavaScript plug-in's JSModulePathMappings: the substitutions of a "paths" object, in its order.
package com.intellij.lang.javascript.frameworks.modules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class JSModulePathMappings<T extends JSModulePathSubstitution> {
  private final List<T> substitutions;

  private JSModulePathMappings(List<T> substitutions) { this.substitutions = substitutions; }

  public static <T extends JSModulePathSubstitution> JSModulePathMappings<T> build(Collection<? extends T> substitutions) {
    return new JSModulePathMappings<>(new ArrayList<>(substitutions));
  }

  /** From a JSON object such as {"@app/*": ["src/*"]}. */
  public static JSModulePathMappings<JSModulePathSubstitution> fromJson(Object paths) {
    List<JSModulePathSubstitution> result = new ArrayList<>();
    if (paths instanceof Map<?, ?> map) {
      map.forEach((pattern, targets) -> {
        List<JSModuleMapping> mappings = new ArrayList<>();
        if (targets instanceof List<?> list) list.forEach(t -> mappings.add(new JSModuleMapping(String.valueOf(t))));
        result.add(new JSModulePathSubstitutionImpl(String.valueOf(pattern), mappings));
      });
    }
    return new JSModulePathMappings<>(result);
  }

  public Collection<T> getSubstitutions() { return substitutions; }
}
