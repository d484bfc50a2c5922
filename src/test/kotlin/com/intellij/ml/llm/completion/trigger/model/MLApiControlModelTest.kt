/*
 * Tests a control model loaded from JSON, made of a bias plus weighted features, a threshold and a
 * version, scored through a sigmoid. load builds MLApiControlModelService over the JSON and polls
 * its loading state until it leaves Loading. score writes feature values into an
 * InlineCompletionLogsContainer for a fresh editor and runs predict on the loaded model with a
 * request for that editor. The tests compare scores with a hand-computed sigmoid and check how
 * missing features are handled with and without NanAndEmptyStringCleaner.
 */
package com.intellij.ml.llm.completion.trigger.model

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer.Phase
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.control.ControlModelBypassReason
import com.intellij.ml.inline.completion.impl.control.ControlModelLoadingState
import com.intellij.ml.inline.completion.impl.control.ControlModelPrediction
import com.intellij.openapi.editor.Editor
import com.jetbrains.mlapi.feature.FeatureSet
import com.jetbrains.mlapi.feature.FeatureSignature
import com.jetbrains.mlapi.feature.FeatureValueType
import com.jetbrains.mlapi.feature.PrimitiveType
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.math.exp

class MLApiControlModelTest {
  /**
   * The model has bias -0.5, a float feature len with weight 0.05, and a string feature lang whose
   * value python adds 0.7. Any extra text is spliced in just before bias to add fields.
   */
  private fun model(version: String = "1.2", extra: String = "") =
    """{"info":{"version":"$version","threshold":0.4},$extra"bias":-0.5,"features":[{"name":"len","type":"float","weight":0.05},
      {"name":"lang","type":"string","weights":{"python":0.7}}]}"""

  private fun load(json: String, nanCleaner: Boolean = false): ControlModelLoadingState {
    // m1 becomes the model id reported in the prediction parameters.
    val service = MLApiControlModelService("m1", { json.byteInputStream() }, nanCleaner, { false }, 0.0, { true })
    var state = service.loadingState
    // The state is polled every 5 ms with no time limit, so a load that never leaves Loading hangs
    // the test.
    while (state == ControlModelLoadingState.Loading) state = service.loadingState.also { Thread.sleep(5) }
    return state
  }

  private fun score(state: ControlModelLoadingState, vararg logs: Triple<Phase, String, Any?>): ControlModelPrediction {
    val editor = Editor()
    // With no logs, no container is created for the editor, and the test below expects that case
    // to be skipped as UNAVAILABLE_FEATURES.
    if (logs.isNotEmpty()) InlineCompletionLogsContainer.create(editor).apply { logs.forEach { add(it.first, it.second, it.third) } }
    // If loading ended in Error, this cast throws ClassCastException.
    return runBlocking { (state as ControlModelLoadingState.Loaded).model.predict(MLCompletionRequest(MLCompletionRequest.Parameters(editor))) }
  }

  private fun sigmoid(z: Double) = 1 / (1 + exp(-z))

  @Test
  fun `model gives its threshold, version and id, or an error for a bad version`() {
    val params = (score(load(model()), Triple(Phase.REQUEST, "len", 1), Triple(Phase.CONTEXT, "lang", "js")) as ControlModelPrediction.Inferred).parameters
    assertEquals(0.4, params.threshold)
    // Version 1.2 is read with three parts, as 1.2.0.
    assertEquals("1.2.0", params.version.toString())
    assertEquals("m1", params.modelId)
    assertTrue((load(model(version = "x.y")) as ControlModelLoadingState.Error).error.message!!.contains("x.y"))
  }

  @Test
  fun `score is the probability of true from the logged features, skipped without logs`() {
    val state = load(model())
    val p = score(state, Triple(Phase.REQUEST, "len", 12), Triple(Phase.CONTEXT, "lang", "python"), Triple(Phase.CONTEXT, "unused", true))
    // Worked value: -0.5 + 12 × 0.05 + 0.7 = 0.8, and sigmoid(0.8) is about 0.69. The unused
    // feature adds nothing.
    assertEquals(sigmoid(-0.5 + 0.6 + 0.7), (p as ControlModelPrediction.Inferred).score, 1e-6)
    assertEquals(ControlModelPrediction.Skipped(ControlModelBypassReason.UNAVAILABLE_FEATURES), score(state))
    val other = load(model(extra = """"classes":["yes","no"],"""))
    // Once a classes field is present, scoring the same kind of input throws
    // IllegalStateException.
    assertThrows<IllegalStateException> { score(other, Triple(Phase.REQUEST, "len", 1), Triple(Phase.REQUEST, "lang", "python")) }
  }

  @Test
  fun `missing features fail without the cleaner and become NaN or empty with it`() {
    // Here len is logged as false in the COMPLETION phase. Without the cleaner this throws, and
    // with the cleaner neither feature adds anything, so the score is sigmoid(-0.5), about 0.38.
    val len = Triple(Phase.COMPLETION, "len", false)
    assertThrows<IllegalArgumentException> { score(load(model()), len) }
    assertEquals(sigmoid(-0.5), (score(load(model(), nanCleaner = true), len) as ControlModelPrediction.Inferred).score, 1e-6)

    val tensor = object : FeatureValueType {}
    val required = listOf(FeatureSignature("n", PrimitiveType.Int64), FeatureSignature("s", PrimitiveType.String), FeatureSignature("t", tensor))
    fun set(signatures: List<FeatureSignature>) = object : FeatureSet {
      override fun contains(signature: FeatureSignature) = signature in signatures
      override fun selectMissingSignatures(provided: Collection<FeatureSignature>) = signatures - provided.toSet()
    }
    // Of the three signatures the cleaner handles Int64 and String itself, so the only input still
    // required is t, the custom tensor type.
    assertEquals(listOf("t"), NanAndEmptyStringCleaner.deduceRequiredInput(set(required)).selectMissingSignatures(emptyList()).map { it.name })
    val filled = NanAndEmptyStringCleaner.preprocessFeatures(emptyList(), set(required.take(2)))
    // With nothing provided, the Int64 feature is filled with NaN and the String feature with the
    // empty string.
    assertEquals(listOf(Float.NaN, ""), filled.map { it.value })
    // Once the tensor signature is in the set, preprocessing throws instead of filling it.
    assertThrows<IllegalArgumentException> { NanAndEmptyStringCleaner.preprocessFeatures(emptyList(), set(required)) }
  }
}
