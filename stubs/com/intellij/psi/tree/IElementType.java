// Stand-in for the host platform's IElementType: the named type of a syntax tree node.
package com.intellij.psi.tree;

public class IElementType {
  private final String debugName;

  public IElementType(String debugName) { this.debugName = debugName; }

  @Override
  public String toString() { return debugName; }
}
