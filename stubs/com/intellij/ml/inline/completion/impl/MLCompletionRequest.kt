// Stand-in for the ML completion plug-in's request: the editor it was made in.
package com.intellij.ml.inline.completion.impl

import com.intellij.openapi.editor.Editor

class MLCompletionRequest(val parameters: Parameters) {
  class Parameters(val editor: Editor)
}
