/*
 * Works out how a JavaScript module exports a given element, for building imports.
 * resolveSymbolInFile walks the module's re-export graph in one of two ways. The by-name walk,
 * through exportedNames, collects every name under which the element reaches the module. The bare
 * walk, through reExportsFrom, only asks whether the element's file can be reached.
 * resolveSymbolInModule picks the walk from the import type at the place. The class also maps
 * @types package names back to the packages they describe.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ecmascript6.actions.JSImportDescriptorBuilder;
import com.intellij.lang.javascript.modules.imports.JSImportedElementDescriptor;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class ES6CreateImportUtil {
  private static final String TYPES_PREFIX = "@types/";

  private ES6CreateImportUtil() {
  }

  /**
   * How a file exports the element: one descriptor per name, through its own declaration or through its re-exports
   * ({@code export {a as b} from}, {@code export * from}, followed to any depth). Without byName, the bare info when
   * the file is the element's file or re-exports from it. Empty when the file does not export the element.
   */
  @NotNull
  public static Collection<JSImportedElementDescriptor> resolveSymbolInFile(@NotNull Project project, @NotNull VirtualFile file,
                                                                           @NotNull PsiElement element, @NotNull PsiElement place,
                                                                           boolean byName) {
    // A file that cannot be found, or is not a JS file, exports nothing.
    if (!(PsiManager.getInstance(project).findFile(file) instanceof JSFile module)) return List.of();
    if (!byName) {
      return reExportsFrom(module, element.getContainingFile(), new HashSet<>()) ? List.of(ES6ImportPsiUtil.BARE_INFO) : List.of();
    }
    // The by-name walk needs an ExportedElement to know the declaring file and name; any other
    // element gives an empty list.
    if (!(element instanceof JSFile.ExportedElement exported)) return List.of();
    List<JSImportedElementDescriptor> result = new ArrayList<>();
    // Each distinct name gives one descriptor, in discovery order. For example, when b.js has
    // export {x as y} from './a' followed by export * from './a', and a.js declares x, the names
    // are y, then x.
    for (String name : exportedNames(module, exported, new HashSet<>())) {
      // The name "default" maps to a default import; every other name maps to a named specifier.
      ES6ImportPsiUtil.ImportExportType type =
        name.equals("default") ? ES6ImportPsiUtil.ImportExportType.DEFAULT : ES6ImportPsiUtil.ImportExportType.SPECIFIER;
      // The imported name stays null, and the prefix kind is taken from the element and the place.
      result.add(new ES6ImportPsiUtil.CreateImportExportInfo(name, null, type, JSImportDescriptorBuilder.detectPrefixKind(element, place)));
    }
    return result;
  }

  @NotNull
  public static Collection<JSImportedElementDescriptor> resolveSymbolInModule(@NotNull PsiElement element, @NotNull PsiElement place,
                                                                             @NotNull JSFile module) {
    // A null import type selects the bare walk, and any other type selects the by-name walk.
    boolean byName = JSImportDescriptorBuilder.getImportType(element, place) != null;
    return resolveSymbolInFile(module.getProject(), module.getVirtualFile(), element, place, byName);
  }

  /** "@types/x" is the typings of "x", "@types/a__b" those of "@a/b". */
  @NotNull
  public static String convertAtTypesToOriginalName(@NotNull String name) {
    // Names outside @types are returned unchanged.
    if (!name.startsWith(TYPES_PREFIX)) return name;
    String typed = name.substring(TYPES_PREFIX.length());
    // A double underscore stands for the scope slash, and only the first one is converted. For
    // example, @types/babel__core gives @babel/core and @types/node gives node.
    int scope = typed.indexOf("__");
    return scope < 0 ? typed : "@" + typed.substring(0, scope) + "/" + typed.substring(scope + 2);
  }

  /**
   * Collects names depth-first. path holds only the modules on the current chain, not every module
   * visited. A module reached along two routes is therefore walked once per route, while a cycle
   * stops at the module already on the chain.
   */
  private static Set<String> exportedNames(@NotNull JSFile module, @NotNull JSFile.ExportedElement element, @NotNull Set<JSFile> path) {
    Set<String> names = new LinkedHashSet<>();
    if (module.equals(element.file())) names.add(element.name());
    // Meeting a module already on the chain ends this branch, returning only the module's own
    // name, if it has one.
    if (!path.add(module)) return names;
    for (JSFile.ReExport reExport : module.getReExports()) {
      JSFile target = module.resolveModule(reExport.module());
      // Skips modules that cannot be resolved and re-exports whose imported name is the literal
      // "*".
      if (target == null || "*".equals(reExport.importedName())) continue;
      Set<String> reached = exportedNames(target, element, path);
      if (reExport.importedName() == null) {
        // export * passes on every name but the default one
        reached.stream().filter(name -> !name.equals("default")).forEach(names::add);
      }
      else if (reached.contains(reExport.importedName())) {
        // A named re-export passes on one name, its exported alias, and only when the target
        // exports the element under the imported name. For example, export {default as Foo} from
        // './a' turns default into Foo.
        names.add(reExport.exportedName());
      }
    }
    // Removing the module on the way out lets sibling routes pass through it again.
    path.remove(module);
    return names;
  }

  /**
   * Unlike exportedNames, visited keeps every module seen, so each module is walked at most once
   * and cycles end. Every re-export is followed, whatever names it carries.
   */
  private static boolean reExportsFrom(@NotNull JSFile module, @NotNull PsiFile target, @NotNull Set<JSFile> visited) {
    // Tested before the visited set, so the target file itself, or any module that reaches it,
    // answers true at once.
    if (module.equals(target)) return true;
    if (!visited.add(module)) return false;
    for (JSFile.ReExport reExport : module.getReExports()) {
      JSFile reExported = module.resolveModule(reExport.module());
      if (reExported != null && reExportsFrom(reExported, target, visited)) return true;
    }
    return false;
  }
}
