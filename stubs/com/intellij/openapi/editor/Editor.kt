// Stand-in for the host platform's editor: only its user data and kind.
package com.intellij.openapi.editor

import com.intellij.openapi.util.UserDataHolder

interface Editor : UserDataHolder

enum class EditorKind { MAIN_EDITOR, CONSOLE }
