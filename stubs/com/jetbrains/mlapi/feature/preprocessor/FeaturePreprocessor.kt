// Stand-in for the ML API's feature preprocessor interface.
package com.jetbrains.mlapi.feature.preprocessor

import com.jetbrains.mlapi.feature.Feature
import com.jetbrains.mlapi.feature.FeatureSet

interface FeaturePreprocessor {
  fun deduceRequiredInput(requiredOutput: FeatureSet): FeatureSet

  fun preprocessFeatures(features: Collection<Feature>, requiredOutput: FeatureSet): Collection<Feature>
}
