/*
 * Loads an ML API model pipeline from a stream on first demand and publishes it as an
 * MLApiControlModel through an atomic loading state. The first read of loadingState moves the
 * state from null to Loading and starts the load. Later reads return the current state, which
 * stays Loading until the asynchronous load sets either Loaded or Error. When useDefaultNanCleaner
 * is set, the loaded base model is rewrapped with NanAndEmptyStringCleaner as its preprocessor.
 * The threshold and version come from the pipeline's info map.
 */
package com.intellij.ml.llm.completion.trigger.model

import com.intellij.ml.inline.completion.impl.control.ControlModelLoadingState
import com.intellij.ml.inline.completion.impl.control.ControlModelParameters
import com.intellij.ml.inline.completion.impl.control.ControlModelService
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.util.Version
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.mlapi.bundle.ModelPipelineLoader
import com.jetbrains.mlapi.model.pipeline.ModelPipeline
import org.jetbrains.annotations.ApiStatus
import java.io.InputStream
import java.util.concurrent.atomic.AtomicReference

@ApiStatus.Internal
class MLApiControlModelService(
  private val modelId: String,
  private val modelStream: () -> InputStream,
  private val useDefaultNanCleaner: Boolean,
  override val isSilent: () -> Boolean,
  override val randomPassProbability: Double,
  override val editorKindSuitable: (EditorKind) -> Boolean,
) : ControlModelService {
  /**
   * Null means no load has been requested yet.
   */
  private val _loadingState = AtomicReference<ControlModelLoadingState>(null)
  override val loadingState: ControlModelLoadingState
    get() {
      // compareAndSet lets only one of several concurrent readers schedule the load.
      if (_loadingState.compareAndSet(null, ControlModelLoadingState.Loading)) {
        scheduleLoading()
      }
      return _loadingState.get() ?: ControlModelLoadingState.Error(IllegalStateException("Loading state is not set"))
    }

  private fun scheduleLoading() {
    // modelStream is called on the thread that reads loadingState, and the stream is closed once
    // load returns.
    modelStream().use { stream ->
      ModelPipelineLoader.DEFAULT
        .load(stream, AppExecutorUtil.getAppExecutorService())
        .thenAccept { loadedPipeline: ModelPipeline<Any> ->
          val pipeline = if (useDefaultNanCleaner) {
            // Keeps the loaded base model and info but replaces the preprocessor with the cleaner.
            ModelPipeline(NanAndEmptyStringCleaner, loadedPipeline.baseModel, loadedPipeline.info)
          }
          else {
            loadedPipeline
          }
          // Version is optional: a missing or non-String value gives null, while a String that
          // parseVersion rejects throws inside thenAccept and ends in the Error state.
          val version = (pipeline.info[INFO_VERSION] as? String)?.let { v ->
            Version.parseVersion(v) ?: error("ML API model has incorrect version format: $v, it should be compatible with ${Version::parseVersion}")
          }
          _loadingState.set(
            ControlModelLoadingState.Loaded(
              MLApiControlModel(pipeline.predictingClasses(), randomPassProbability,
                                ControlModelParameters((pipeline.info[INFO_THRESHOLD] as? Double) ?: 0.5, version, modelId = modelId))))
        }
        .exceptionally { e ->
          _loadingState.set(ControlModelLoadingState.Error(e))
          LOG.error("Failed to load the ML API model '$modelId'", e)
          null
        }
    }
  }

  companion object {
    const val INFO_THRESHOLD = "threshold"
    const val INFO_VERSION = "version"

    private val LOG = thisLogger()
  }
}
