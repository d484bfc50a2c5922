/*
 * Builds features from the editor's inline-completion logs, runs a two-class ML pipeline on them,
 * and reports the probability of the "true" class as an inferred control-model prediction. predict
 * waits for the logs of the request's editor, grouped by phase. For each phase it asks the
 * matching feature provider to build features from that phase's pairs, restricted to the
 * pipeline's input features, and joins the results. It times the inference and returns that
 * duration with the score and the fixed parameters.
 */
package com.intellij.ml.llm.completion.trigger.model

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.control.ControlModel
import com.intellij.ml.inline.completion.impl.control.ControlModelBypassReason
import com.intellij.ml.inline.completion.impl.control.ControlModelParameters
import com.intellij.ml.inline.completion.impl.control.ControlModelPrediction
import com.jetbrains.mlapi.model.pipeline.ModelPipeline
import com.jetbrains.mlapi.model.prediction.ClassesProbabilities
import org.jetbrains.annotations.ApiStatus
import kotlin.time.measureTimedValue

@ApiStatus.Internal
class MLApiControlModel(
  val model: ModelPipeline<ClassesProbabilities>,
  val randomPassProbability: Double,
  val parameters: ControlModelParameters,
) : ControlModel {
  private val providers: Map<InlineCompletionLogsContainer.Phase, ControlModelFeatureProvider> = ControlModelFeatureProvider.ALL

  override val metadata: Map<String, Any>
    get() = model.info

  override suspend fun predict(request: MLCompletionRequest): ControlModelPrediction {
    val container = InlineCompletionLogsContainer.get(request.parameters.editor)
    // An editor without a logs container skips the prediction as unavailable features instead of
    // failing.
    val logs = container?.awaitAndGetCurrentLogsPhased() ?: return ControlModelPrediction.Skipped(ControlModelBypassReason.UNAVAILABLE_FEATURES)
    val features = logs.entries.flatMap { (phase, pairs) ->
      providers.getValue(phase).provideFeatures(pairs, model.inputFeatures)
    }
    val (prediction, inferenceDuration) = measureTimedValue { model.predict(features) }
    // The class set must be exactly {"true", "false"}; an extra or absent class throws
    // IllegalStateException before any score is read.
    check(prediction.probabilities.keys == setOf(PREDICTION_TRUE, PREDICTION_FALSE)) {
      "ML API model is inconsistent: it should predict two classes: ${setOf(PREDICTION_TRUE, PREDICTION_FALSE)} but it actually predicted $prediction"
    }
    // Only the "true" probability is returned, widened to Double; the "false" probability is only
    // checked for presence.
    val scoreTrue = prediction.probabilities[PREDICTION_TRUE]?.toDouble()
                    ?: error("Model's prediction is not consistent: 'true' is expected to be in one of the classes, but the classes were ${prediction.probabilities}")
    return ControlModelPrediction.Inferred(scoreTrue, inferenceDuration, parameters)
  }

  /**
   * Class labels that key the model's probability map.
   */
  companion object {
    const val PREDICTION_TRUE = "true"
    const val PREDICTION_FALSE = "false"
  }
}
