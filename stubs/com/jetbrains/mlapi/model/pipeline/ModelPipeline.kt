// Stand-in for the ML API's model pipeline: preprocessing, then a base model.
package com.jetbrains.mlapi.model.pipeline

import com.jetbrains.mlapi.feature.Feature
import com.jetbrains.mlapi.feature.FeatureSet
import com.jetbrains.mlapi.feature.preprocessor.FeaturePreprocessor
import com.jetbrains.mlapi.model.prediction.ClassesProbabilities

interface BaseModel<out T> {
  val inputFeatures: FeatureSet

  fun predict(features: Collection<Feature>): T
}

class ModelPipeline<T>(val preprocessor: FeaturePreprocessor, val baseModel: BaseModel<T>, val info: Map<String, Any>) {
  val inputFeatures: FeatureSet = preprocessor.deduceRequiredInput(baseModel.inputFeatures)

  fun predict(features: List<Feature>): T {
    val missing = inputFeatures.selectMissingFeatures(features)
    require(missing.isEmpty()) { "Missing features: ${missing.joinToString { it.name }}" }
    return baseModel.predict(preprocessor.preprocessFeatures(features, baseModel.inputFeatures))
  }

  fun predictingClasses(): ModelPipeline<ClassesProbabilities> {
    val model = baseModel
    return ModelPipeline(preprocessor, object : BaseModel<ClassesProbabilities> {
      override val inputFeatures = model.inputFeatures
      override fun predict(features: Collection<Feature>) =
        model.predict(features) as? ClassesProbabilities ?: error("The model does not predict classes")
    }, info)
  }
}
