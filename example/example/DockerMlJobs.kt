package example

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.control.ControlModelLoadingState
import com.intellij.ml.llm.completion.trigger.model.MLApiControlModelService
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.util.UserDataHolderBase
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path

fun mlScore(args: List<String>) {
  val rest = args.filter { !it.startsWith("--") }
  val model = Path.of(rest.firstOrNull() ?: usage("no model file given"))
  if (!Files.isRegularFile(model)) usage("no model file $model")
  val logs = rest.drop(1).map { arg ->
    val (phase, name, value) = Regex("(\\w+):([^=]+)=(.*)").matchEntire(arg)?.destructured ?: usage("bad log entry $arg")
    Triple(InlineCompletionLogsContainer.Phase.entries.find { it.name == phase } ?: usage("unknown phase $phase; phases: ${InlineCompletionLogsContainer.Phase.entries.joinToString()}"),
           name, value.toBooleanStrictOrNull() ?: value.toDoubleOrNull() ?: value)
  }
  val service = MLApiControlModelService(model.fileName.toString(), { Files.newInputStream(model) }, "--nan-cleaner" in args,
                                         { false }, 0.0, { it == EditorKind.MAIN_EDITOR })
  var state = service.loadingState
  while (state == ControlModelLoadingState.Loading) state = service.loadingState.also { Thread.sleep(10) }
  println("loading state: ${state::class.simpleName}")
  if (state !is ControlModelLoadingState.Loaded) return println("error: ${(state as? ControlModelLoadingState.Error)?.error}")
  val editor = object : UserDataHolderBase(), Editor {}
  if (logs.isNotEmpty()) InlineCompletionLogsContainer.create(editor).apply { logs.forEach { (p, n, v) -> add(p, n, v) } }
  println("model info: ${state.model.metadata}")
  val prediction = try {
    runBlocking { state.model.predict(MLCompletionRequest(MLCompletionRequest.Parameters(editor))) }
  }
  catch (e: IllegalArgumentException) {
    return println("not scored: ${e.message}")
  }
  println(prediction)
}
