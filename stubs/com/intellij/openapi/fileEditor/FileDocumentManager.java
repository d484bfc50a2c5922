// Stand-in for the host platform's FileDocumentManager: the stand-in has no editors, so there is nothing to save.
package com.intellij.openapi.fileEditor;

public final class FileDocumentManager {
  private static final FileDocumentManager instance = new FileDocumentManager();

  public static FileDocumentManager getInstance() { return instance; }

  public void saveAllDocuments() { }
}
