// Stand-in for the host platform's ContentManager: a tool window's contents, made when the window is first shown.
package com.intellij.ui.content

class ContentManager
