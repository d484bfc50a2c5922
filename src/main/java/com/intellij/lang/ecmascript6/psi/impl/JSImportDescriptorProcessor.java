package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.modules.imports.JSImportDescriptor;
import com.intellij.lang.javascript.modules.imports.JSImportExportType;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

/**
 * Receives import candidates; returning false stops the search.
 */
@FunctionalInterface
public interface JSImportDescriptorProcessor {
  boolean processDescriptor(@NotNull JSImportDescriptor descriptor);

  /**
   * Passes on the candidates that name a module file or directory and import the element as importType does
   * (any way for a bare import).
   */
  @NotNull
  static JSImportDescriptorProcessor createModuleInfoProcessor(@NotNull JSImportDescriptorProcessor processor,
                                                               @NotNull JSImportExportType importType) {
    return descriptor -> {
      if (!(descriptor.getModuleDescriptor() instanceof JSModuleNameInfo)) return true;
      if (importType != ES6ImportPsiUtil.ImportExportType.BARE && descriptor.getImportType() != importType) return true;
      return processor.processDescriptor(descriptor);
    };
  }

  @NotNull
  static JSImportDescriptorProcessor moduleInfoWrapper(@NotNull Processor<? super JSModuleNameInfo> processor,
                                                       @NotNull JSImportExportType importType) {
    return createModuleInfoProcessor(descriptor -> processor.process((JSModuleNameInfo)descriptor.getModuleDescriptor()), importType);
  }
}
