/*
 * Three jobs: forwarding a local SSH agent socket through an ijent API, showing the devcontainer
 * template chooser and printing what was chosen, and loading an ML control model to score one
 * completion request. The scoring job builds completion log entries from arguments of the form
 * PHASE:name=value and attaches them to a fresh editor before predicting. Each job checks its
 * inputs up front and calls usage on bad ones.
 */
package example

import com.intellij.clouds.docker.gateway.ijent.forwardLocalSshAgent
import com.intellij.clouds.docker.gateway.templates.DevcontainerTemplateChooserDialog
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.control.ControlModelLoadingState
import com.intellij.ml.llm.completion.trigger.model.MLApiControlModelService
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.platform.ijent.IjentPosixApi
import com.jcraft.jsch.agentproxy.connector.SSHAgentConnector
import com.jcraft.jsch.agentproxy.usocket.JNAUSocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path
import java.awt.Window
import javax.swing.JDialog
import javax.swing.SwingUtilities
import javax.swing.Timer

fun sshAgentForward(args: List<String>) {
  // The first argument wins, then SSH_AUTH_SOCK.
  val socket = args.firstOrNull() ?: System.getenv("SSH_AUTH_SOCK") ?: usage("no agent socket given and SSH_AUTH_SOCK is not set")
  if (!Files.exists(Path.of(socket))) usage("no agent socket at $socket")
  val agent = SSHAgentConnector(JNAUSocketFactory(), socket)
  // Returns the forwarded socket's path and a handle whose close stops the forwarding.
  val (path, forwarding) = runBlocking { IjentPosixApi().forwardLocalSshAgent(agent, CoroutineScope(Dispatchers.Default)) }
  println("forwarded agent socket: $path")
  println("press Enter to stop")
  // Blocks until Enter or end of input.
  readlnOrNull()
  forwarding.close()
  // Reports whether the socket file still exists after closing.
  println("stopped; socket file left: ${Files.exists(Path.of(path))}")
}

fun devcontainerDialog(args: List<String>) {
  val location = args.firstOrNull()?.takeIf { !it.startsWith("--") } ?: usage("no location given")
  // null when the flag is absent; a flag without a value is a usage error.
  fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) ?: usage("$name needs a value") }
  option("--templates")?.let {
    if (!Files.isRegularFile(Path.of(it))) usage("no templates file $it")
    // The templates file reaches the dialog through a system property, set before the dialog is
    // created.
    System.setProperty("devcontainer.templates", it)
  }
  val okAfter = option("--ok-after")?.let { it.toIntOrNull() ?: usage("--ok-after needs milliseconds") }
  // The dialog is built and shown on the event thread; the caller waits until it closes.
  SwingUtilities.invokeAndWait {
    val dialog = DevcontainerTemplateChooserDialog(Path.of(location))
    // Presses the dialog's OK button (its default button), as a user would.
    okAfter?.let { ms ->
      Timer(ms) { Window.getWindows().filterIsInstance<JDialog>().filter { it.isShowing }.forEach { it.rootPane.defaultButton?.doClick() } }
        .apply { isRepeats = false }.start()
    }
    // false from showAndGet (cancel or close) ends the block after printing.
    if (!dialog.showAndGet()) return@invokeAndWait println("cancelled")
    println("template: ${dialog.getSelectedTemplate().id} (${dialog.getSelectedTemplate().name})")
    println("options: ${dialog.getOptions()}")
    println("working directory: ${dialog.workingDir}")
    println("generate customizations: ${dialog.isGenerateCustomizations}")
  }
}

fun mlScore(args: List<String>) {
  val rest = args.filter { !it.startsWith("--") }
  val model = Path.of(rest.firstOrNull() ?: usage("no model file given"))
  if (!Files.isRegularFile(model)) usage("no model file $model")
  // Parses each entry: "P:n=true" gives a Boolean, "P:n=3" the Double 3.0, and "P:n=abc" the
  // String; the phase must name an enum entry.
  val logs = rest.drop(1).map { arg ->
    val (phase, name, value) = Regex("(\\w+):([^=]+)=(.*)").matchEntire(arg)?.destructured ?: usage("bad log entry $arg")
    Triple(InlineCompletionLogsContainer.Phase.entries.find { it.name == phase } ?: usage("unknown phase $phase; phases: ${InlineCompletionLogsContainer.Phase.entries.joinToString()}"),
           name, value.toBooleanStrictOrNull() ?: value.toDoubleOrNull() ?: value)
  }
  // The model file is opened through the supplier passed here; the last lambda accepts only the
  // main editor kind.
  val service = MLApiControlModelService(model.fileName.toString(), { Files.newInputStream(model) }, "--nan-cleaner" in args,
                                         { false }, 0.0, { it == EditorKind.MAIN_EDITOR })
  var state = service.loadingState
  // Polls every 10 ms until the state leaves Loading.
  while (state == ControlModelLoadingState.Loading) state = service.loadingState.also { Thread.sleep(10) }
  println("loading state: ${state::class.simpleName}")
  // A state that is neither Loaded nor Error prints "error: null".
  if (state !is ControlModelLoadingState.Loaded) return println("error: ${(state as? ControlModelLoadingState.Error)?.error}")
  val editor = Editor()
  // Log entries are attached to the editor before the request that carries it is built.
  if (logs.isNotEmpty()) InlineCompletionLogsContainer.create(editor).apply { logs.forEach { (p, n, v) -> add(p, n, v) } }
  println("model info: ${state.model.metadata}")
  // An IllegalArgumentException from predict is reported as not scored instead of failing the job.
  val prediction = try {
    runBlocking { state.model.predict(MLCompletionRequest(MLCompletionRequest.Parameters(editor))) }
  }
  catch (e: IllegalArgumentException) {
    return println("not scored: ${e.message}")
  }
  println(prediction)
}
