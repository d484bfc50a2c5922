/*
 * Bundles the inputs of an import path search with its default settings. The place, the element
 * and the element's file are fixed at construction, and the config for the place's file is looked
 * up once at that point. The extension list and the two package roots are worked out again on each
 * call. The boolean and path-setting methods return fixed defaults that subclasses may override.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.config.JSConfig;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a {@link JSImportPathBuilder} looks for: the element to import, the file it is imported from, the place that
 * imports it, and the settings of the search. Subclasses change the settings.
 */
public class JSImportPathConfiguration {
  /**
   * The TypeScript list also holds .js and .jsx, while the JavaScript list holds no TypeScript
   * extensions.
   */
  private static final String[] TYPESCRIPT_EXTENSIONS = {".ts", ".tsx", ".d.ts", ".js", ".jsx"};
  private static final String[] JAVASCRIPT_EXTENSIONS = {".js", ".jsx", ".mjs", ".cjs"};

  @NotNull private final PsiElement myPlace;
  @NotNull private final PsiElement myElementToImport;
  @NotNull private final VirtualFile myFileToImport;
  @Nullable private final JSConfig myConfig;

  public JSImportPathConfiguration(@NotNull PsiElement place, @NotNull PsiElement elementToImport, @NotNull VirtualFile fileToImport) {
    myPlace = place;
    myElementToImport = elementToImport;
    myFileToImport = fileToImport;
    // Looked up once, so a config that changes later is not seen here; the value may be null.
    myConfig = TypeScriptConfigUtil.getConfigForPsiFile(place.getContainingFile(), true);
  }

  @NotNull
  public PsiElement getPlace() {
    return myPlace;
  }

  @NotNull
  public PsiElement getElementToImport() {
    return myElementToImport;
  }

  @NotNull
  public VirtualFile getFileToImport() {
    return myFileToImport;
  }

  @NotNull
  public String[] extensions() {
    // Either side being TypeScript selects the TypeScript list, so a JavaScript place importing a
    // .ts element gets that list.
    boolean typeScript = DialectDetector.isTypeScript(myPlace) || DialectDetector.isTypeScript(myElementToImport);
    // Returns a copy, so a caller can change the array without touching the shared constant.
    return (typeScript ? TYPESCRIPT_EXTENSIONS : JAVASCRIPT_EXTENSIONS).clone();
  }

  @Nullable
  public String getImportedName() {
    return null;
  }

  @Nullable
  public JSConfig getConfig() {
    return myConfig;
  }

  /** The nearest directory with a package.json that holds the place. */
  @Nullable
  public VirtualFile getPlaceRoot() {
    // Null when the place's file has no virtual file or no enclosing directory has a package.json.
    return findPackageRoot(myPlace.getContainingFile().getVirtualFile());
  }

  /** The nearest directory with a package.json that holds the file to import. */
  @Nullable
  public VirtualFile getImportedFileRoot() {
    return findPackageRoot(myFileToImport);
  }

  @NotNull
  public JSModuleNameInfo.ExtensionSettings getPathSettings() {
    // Imports are built with the file extension stripped by default.
    return JSModuleNameInfo.ExtensionSettings.STRIP_EXTENSION;
  }

  /**
   * Defaults: root paths are not processed, existing imports and path mappings are used, and
   * imports sharing a path mapping are not made relative.
   */
  public boolean isProcessRootPaths() {
    return false;
  }

  public boolean useExistingImports() {
    return true;
  }

  public boolean relativeForSamePathMappings() {
    return false;
  }

  public boolean usePathMappings() {
    return true;
  }

  @Nullable
  private static VirtualFile findPackageRoot(@Nullable VirtualFile file) {
    // Starts at the file's parent, so the file itself is never tested, and climbs toward the file
    // system root; the nearest directory with a package.json wins. For example, for a/b/c.js with
    // package.json files in both a and a/b, the result is a/b.
    for (VirtualFile dir = file == null ? null : file.getParent(); dir != null; dir = dir.getParent()) {
      if (PackageJsonUtil.findChildPackageJsonFile(dir) != null) return dir;
    }
    return null;
  }
}
