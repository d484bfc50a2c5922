// Stand-in for the host platform's Editor: a document with user data.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.UserDataHolderBase;

public class Editor extends UserDataHolderBase {
  private final Document document;

  public Editor(Document document) { this.document = document; }

  public Document getDocument() { return document; }
}
