/*
 * Holds the ES6 import kinds and the value type that describes one imported element.
 * CreateImportExportInfo pairs an exported name and an imported name with an import kind and a
 * prefix kind. It compares by all four values, so equal descriptors collapse in sets and maps.
 * BARE_INFO is the shared descriptor for importing a module alone. Two helpers read PSI and answer
 * null or an empty list when the element is not of the expected kind.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.javascript.modules.imports.JSImportExportType;
import com.intellij.lang.javascript.modules.imports.JSImportedElementDescriptor;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.psi.PsiElement;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ES6ImportPsiUtil {
  public enum ImportExportType implements JSImportExportType {
    /** The module alone, e.g. {@code import "./polyfill"}. */
    BARE,
    /** {@code import name from "..."}. */
    DEFAULT,
    /** {@code import {name} from "..."}. */
    SPECIFIER
  }

  /**
   * Carries no names and the IMPORT prefix kind; because equals compares values, any descriptor
   * built with the same four values equals it.
   */
  public static final JSImportedElementDescriptor BARE_INFO =
    new CreateImportExportInfo(null, null, ImportExportType.BARE, ES6ImportExportDeclaration.ImportExportPrefixKind.IMPORT);

  private ES6ImportPsiUtil() {
  }

  /** The name under which an element is exported, "default" for a default export; null for no exported element. */
  @Nullable
  public static String getExportedElementName(@NotNull PsiElement element) {
    return element instanceof JSFile.ExportedElement exported ? exported.name() : null;
  }

  @NotNull
  public static List<ES6ImportDeclaration> getImportDeclarations(@NotNull PsiElement module) {
    // An element that is not a JSFile gives an empty, unmodifiable list rather than null.
    return module instanceof JSFile file ? file.getImportDeclarations() : List.of();
  }

  /**
   * The element an import brings in: the name the module exports it under and the name it gets at the place.
   */
  public static class CreateImportExportInfo implements JSImportedElementDescriptor {
    /**
     * Null for a bare import, which names nothing, as in BARE_INFO.
     */
    @Nullable private final String myExportedName;
    /**
     * Null in BARE_INFO and in every descriptor that resolveSymbolInFile builds.
     */
    @Nullable private final String myImportedName;
    @NotNull private final JSImportExportType myImportType;
    @NotNull private final ES6ImportExportDeclaration.ImportExportPrefixKind myPrefixKind;

    /**
     * Stores the values as given; the nullness annotations are not checked at run time.
     */
    public CreateImportExportInfo(@Nullable String exportedName, @Nullable String importedName, @NotNull JSImportExportType importType,
                                  @NotNull ES6ImportExportDeclaration.ImportExportPrefixKind prefixKind) {
      myExportedName = exportedName;
      myImportedName = importedName;
      myImportType = importType;
      myPrefixKind = prefixKind;
    }

    @Override
    public @Nullable String getExportedName() {
      return myExportedName;
    }

    @Override
    public @Nullable String getImportedName() {
      return myImportedName;
    }

    @Override
    public @NotNull JSImportExportType getImportType() {
      return myImportType;
    }

    @Override
    public @NotNull ES6ImportExportDeclaration.ImportExportPrefixKind getImportExportPrefixKind() {
      return myPrefixKind;
    }

    @Override
    public boolean equals(Object o) {
      // Compares the names with null-aware equals and the two kinds by reference, which matches
      // equality for enum constants such as ImportExportType.
      return o instanceof CreateImportExportInfo info && Objects.equals(myExportedName, info.myExportedName) &&
             Objects.equals(myImportedName, info.myImportedName) && myImportType == info.myImportType && myPrefixKind == info.myPrefixKind;
    }

    @Override
    public int hashCode() {
      // Hashes the same four fields that equals compares, so equal descriptors hash alike.
      return Objects.hash(myExportedName, myImportedName, myImportType, myPrefixKind);
    }
  }
}
