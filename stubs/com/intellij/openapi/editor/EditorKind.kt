// Stand-in for the host platform's editor kinds (the editor itself is Editor.java: user data only).
package com.intellij.openapi.editor

enum class EditorKind { MAIN_EDITOR }
