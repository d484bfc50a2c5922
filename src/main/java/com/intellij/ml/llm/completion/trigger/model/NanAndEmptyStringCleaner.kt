/*
 * Feature preprocessor that lets a model run when numeric or string inputs are missing by
 * supplying NaN or an empty string for them. deduceRequiredInput reports only signatures that are
 * neither numeric nor string as still missing, so callers need to provide only those.
 * preprocessFeatures then fills the gaps and returns the provided required features plus the
 * defaults.
 */
package com.intellij.ml.llm.completion.trigger.model

import com.jetbrains.mlapi.feature.Feature
import com.jetbrains.mlapi.feature.FeatureDeclaration
import com.jetbrains.mlapi.feature.FeatureSet
import com.jetbrains.mlapi.feature.FeatureSignature
import com.jetbrains.mlapi.feature.FeatureValueType
import com.jetbrains.mlapi.feature.PrimitiveType
import com.jetbrains.mlapi.feature.UnionType
import com.jetbrains.mlapi.feature.preprocessor.FeaturePreprocessor

object NanAndEmptyStringCleaner : FeaturePreprocessor {
  /**
   * Boolean and integer types also count as numerical, so a missing one is filled with a Float NaN
   * feature.
   */
  private fun FeatureValueType.isNumerical(): Boolean =
    UnionType(PrimitiveType.Boolean, PrimitiveType.Double, PrimitiveType.Float, PrimitiveType.Int32, PrimitiveType.Int64).isSupersetOf(this)

  private fun FeatureValueType.isString(): Boolean = this is PrimitiveType.String

  override fun deduceRequiredInput(requiredOutput: FeatureSet): FeatureSet {
    return object : FeatureSet {
      override fun contains(signature: FeatureSignature): Boolean =
        requiredOutput.contains(signature)

      override fun selectMissingSignatures(provided: Collection<FeatureSignature>): Collection<FeatureSignature> =
        requiredOutput.selectMissingSignatures(provided).filter {
          // Numeric and string signatures are left out because preprocessFeatures supplies
          // defaults for them.
          !it.type.isString() && !it.type.isNumerical()
        }
    }
  }

  override fun preprocessFeatures(features: Collection<Feature>, requiredOutput: FeatureSet): Collection<Feature> {
    val extraFeatures = requiredOutput.selectMissingFeatures(features).map {
      when {
        it.type.isNumerical() -> FeatureDeclaration.float(it.name).with(Float.NaN)
        it.type.isString() -> FeatureDeclaration.string(it.name).with("")
        else -> throw IllegalArgumentException("Feature ${it.name} is missing, and its type is ${it.type}, which can't have a default value")
      }
    }
    // Provided features are kept only as selected by requiredOutput, and the defaults are appended
    // after them.
    return requiredOutput.selectFeatures(features) + extraFeatures
  }
}
