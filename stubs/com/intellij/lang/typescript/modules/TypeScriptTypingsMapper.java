// Stand-in for the TypeScript plug-in's typings mapper: the installed compiler version and typesVersions ranges.
package com.intellij.lang.typescript.modules;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.SemVer;

public final class TypeScriptTypingsMapper {
  /** The version in the nearest node_modules/typescript/package.json from dir up. */
  public static SemVer detectTypeScriptVersion(VirtualFile dir, boolean useCache) {
    for (; dir != null; dir = dir.getParent()) {
      VirtualFile packageJson = dir.findFileByRelativePath("node_modules/typescript/package.json");
      if (packageJson != null) return SemVer.parseFromText(PackageJsonData.getOrCreate(packageJson).getVersion());
    }
    return null;
  }

  /** A range as typesVersions writes it: "*", or comparators such as ">=4.1 <5", alternatives joined by "||". */
  public static final class TypeScriptRange {
    private final String range;

    public TypeScriptRange(String range) { this.range = range; }

    public boolean isMatched(SemVer version) {
      alternatives:
      for (String alternative : range.split("\\|\\|")) {
        for (String comparator : alternative.trim().split("\\s+")) {
          if (comparator.isEmpty() || comparator.equals("*")) continue;
          String op = comparator.replaceFirst("^([<>]=?|=)?.*$", "$1");
          SemVer bound = SemVer.parseFromText(comparator.substring(op.length()));
          if (bound == null) continue alternatives;
          int c = version.compareTo(bound);
          boolean ok = switch (op) {
            case ">=" -> c >= 0;
            case ">" -> c > 0;
            case "<=" -> c <= 0;
            case "<" -> c < 0;
            default -> c == 0;
          };
          if (!ok) continue alternatives;
        }
        return true;
      }
      return false;
    }
  }
}
