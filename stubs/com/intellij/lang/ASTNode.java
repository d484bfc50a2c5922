// Stand-in for the host platform's ASTNode: a syntax tree node with its element type.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public interface ASTNode {
  IElementType getElementType();
}
