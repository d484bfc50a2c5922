// Stand-in for the host platform's Document: an editor's text.
package com.intellij.openapi.editor;

public class Document {
  private final String text;

  public Document(String text) { this.text = text; }

  public String getText() { return text; }
}
