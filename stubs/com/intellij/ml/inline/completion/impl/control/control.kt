// Stand-in for the ML completion plug-in's control model types.
package com.intellij.ml.inline.completion.impl.control

import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.util.Version
import kotlin.time.Duration

interface ControlModel {
  val metadata: Map<String, Any>

  suspend fun predict(request: MLCompletionRequest): ControlModelPrediction
}

interface ControlModelService {
  val loadingState: ControlModelLoadingState
  val isSilent: () -> Boolean
  val randomPassProbability: Double
  val editorKindSuitable: (EditorKind) -> Boolean
}

enum class ControlModelBypassReason { UNAVAILABLE_FEATURES }

data class ControlModelParameters(val threshold: Double, val version: Version?, val modelId: String)

sealed interface ControlModelLoadingState {
  data object Loading : ControlModelLoadingState
  data class Loaded(val model: ControlModel) : ControlModelLoadingState
  data class Error(val error: Throwable) : ControlModelLoadingState
}

sealed interface ControlModelPrediction {
  data class Skipped(val reason: ControlModelBypassReason) : ControlModelPrediction
  data class Inferred(val score: Double, val duration: Duration, val parameters: ControlModelParameters) : ControlModelPrediction
}
