package com.intellij.ml.llm.completion.trigger.model

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.jetbrains.mlapi.feature.Feature
import com.jetbrains.mlapi.feature.FeatureDeclaration
import com.jetbrains.mlapi.feature.FeatureSet

/**
 * Turns the values logged in one completion phase into model features: numbers and booleans (1/0)
 * as floats, strings and enum constants as strings; only those the model takes are kept.
 */
class ControlModelFeatureProvider {
  fun provideFeatures(pairs: List<Pair<String, Any?>>, inputFeatures: FeatureSet): List<Feature> =
    pairs.mapNotNull { (name, value) ->
      when (value) {
        is Boolean -> FeatureDeclaration.float(name).with(if (value) 1f else 0f)
        is Number -> FeatureDeclaration.float(name).with(value.toFloat())
        is String -> FeatureDeclaration.string(name).with(value)
        is Enum<*> -> FeatureDeclaration.string(name).with(value.name)
        else -> null
      }
    }.filter { inputFeatures.contains(it.signature) }

  companion object {
    val ALL: Map<InlineCompletionLogsContainer.Phase, ControlModelFeatureProvider> =
      ControlModelFeatureProvider().let { provider -> InlineCompletionLogsContainer.Phase.entries.associateWith { provider } }
  }
}
