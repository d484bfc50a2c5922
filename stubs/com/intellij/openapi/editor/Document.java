// Stand-in for the host platform's Document: an editor's text.
package com.intellij.openapi.editor;

public class Document {
  private volatile String text;

  public Document(String text) { this.text = text; }

  public String getText() { return text; }

  public CharSequence getCharsSequence() { return text; }

  public void setText(CharSequence text) { this.text = text.toString(); }
}
