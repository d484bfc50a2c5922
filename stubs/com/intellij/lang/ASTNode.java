// Stand-in for the host platform's ASTNode: a syntax tree node with its element type and text.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public interface ASTNode {
  IElementType getElementType();

  String getText();
}
