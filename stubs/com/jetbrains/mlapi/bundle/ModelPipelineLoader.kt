// Stand-in for the ML API's model loader: a small logistic-regression model in JSON.
package com.jetbrains.mlapi.bundle

import com.jetbrains.mlapi.feature.Feature
import com.jetbrains.mlapi.feature.FeatureSet
import com.jetbrains.mlapi.feature.FeatureSignature
import com.jetbrains.mlapi.feature.PrimitiveType
import com.jetbrains.mlapi.feature.preprocessor.FeaturePreprocessor
import com.jetbrains.mlapi.model.pipeline.BaseModel
import com.jetbrains.mlapi.model.pipeline.ModelPipeline
import com.jetbrains.mlapi.model.prediction.ClassesProbabilities
import kotlinx.serialization.json.*
import java.io.InputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import kotlin.math.exp

// The first of "classes" (default true, false) gets sigmoid(bias + the features' terms); a NaN or an unknown string adds 0.
class ModelPipelineLoader private constructor() {
  fun load(stream: InputStream, executor: Executor): CompletableFuture<ModelPipeline<Any>> {
    val text = stream.readBytes().decodeToString()
    return CompletableFuture.supplyAsync({
      val json = Json.parseToJsonElement(text).jsonObject
      val info = json["info"]?.jsonObject.orEmpty().mapValues { (_, v) ->
        v.jsonPrimitive.let { if (it.isString) it.content else it.double }
      }
      ModelPipeline(RequireAll, LogisticRegression(json), info)
    }, executor)
  }

  companion object {
    val DEFAULT = ModelPipelineLoader()
  }
}

private object RequireAll : FeaturePreprocessor {
  override fun deduceRequiredInput(requiredOutput: FeatureSet) = requiredOutput
  override fun preprocessFeatures(features: Collection<Feature>, requiredOutput: FeatureSet) = requiredOutput.selectFeatures(features)
}

private class LogisticRegression(json: JsonObject) : BaseModel<Any> {
  private val bias = json["bias"]?.jsonPrimitive?.double ?: 0.0
  private val classes = json["classes"]?.jsonArray?.map { it.jsonPrimitive.content } ?: listOf("true", "false")
  private val terms: Map<FeatureSignature, (Any) -> Double> = json.getValue("features").jsonArray.associate { element ->
    val f = element.jsonObject
    val name = f.getValue("name").jsonPrimitive.content
    when (val type = f.getValue("type").jsonPrimitive.content) {
      "float" -> {
        val w = f.getValue("weight").jsonPrimitive.double
        FeatureSignature(name, PrimitiveType.Float) to { v: Any -> (v as Number).toDouble().let { if (it.isNaN()) 0.0 else w * it } }
      }
      "string" -> {
        val ws = f.getValue("weights").jsonObject.mapValues { it.value.jsonPrimitive.double }
        FeatureSignature(name, PrimitiveType.String) to { v: Any -> ws[v] ?: 0.0 }
      }
      else -> error("Unsupported feature type '$type' of $name")
    }
  }

  override val inputFeatures = object : FeatureSet {
    override fun contains(signature: FeatureSignature) = signature in terms
    override fun selectMissingSignatures(provided: Collection<FeatureSignature>) = terms.keys - provided.toSet()
  }

  override fun predict(features: Collection<Feature>): Any {
    val z = bias + features.sumOf { terms[it.signature]?.invoke(it.value) ?: 0.0 }
    val p = 1 / (1 + exp(-z))
    return ClassesProbabilities(mapOf(classes[0] to p, classes[1] to 1 - p))
  }
}
