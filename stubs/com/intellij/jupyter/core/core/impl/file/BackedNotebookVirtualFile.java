// Stand-in for the notebook plug-in's BackedNotebookVirtualFile: a notebook file on disk with its read notebook.
package com.intellij.jupyter.core.core.impl.file;

import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Unlike the notebook plug-in's class, this one is not itself a VirtualFile.
 */
public class BackedNotebookVirtualFile extends UserDataHolderBase {
  private final VirtualFile file;
  private final JupyterNotebook notebook;

  public BackedNotebookVirtualFile(VirtualFile file) throws IOException {
    this.file = file;
    this.notebook = JupyterNotebook.read(new String(file.contentsToByteArray(), StandardCharsets.UTF_8));
  }

  public VirtualFile getFile() { return file; }

  public JupyterNotebook getNotebook() { return notebook; }
}
