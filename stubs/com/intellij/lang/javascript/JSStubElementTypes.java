// Stand-in for the JavaScript plug-in's JSStubElementTypes: the element types the stand-in parser gives.
package com.intellij.lang.javascript;

import com.intellij.psi.tree.IElementType;

public interface JSStubElementTypes {
  IElementType OBJECT_LITERAL_EXPRESSION = new IElementType("OBJECT_LITERAL_EXPRESSION");
  IElementType EXPRESSION = new IElementType("EXPRESSION");
}
