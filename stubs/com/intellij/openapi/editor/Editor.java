// Stand-in for the host platform's Editor: holds user data only.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.UserDataHolderBase;

public class Editor extends UserDataHolderBase {
}
