// Stand-in for the JavaScript plug-in's module reference contributors (frameworks' extra module names);
// no framework is installed here, so there are none.
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration;
import com.intellij.lang.javascript.modules.imports.JSImportDescriptor;
import com.intellij.psi.PsiElement;

import java.util.List;

public interface JSModuleReferenceContributor {
  static List<JSModuleReferenceContributor> getSortedExtensions() { return List.of(); }

  boolean isApplicable(PsiElement place);

  List<JSImportDescriptor> getAdditionalDescriptors(JSImportPathConfiguration configuration, JSImportDescriptor descriptor);
}
