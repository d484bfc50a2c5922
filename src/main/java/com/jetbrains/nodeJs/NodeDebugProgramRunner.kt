/*
 * Starts Node.js debug sessions for Node debug run configurations launched with the debug
 * executor. execute saves documents, refreshes the Node core library setup in the background, then
 * picks a launch path: when the registry flag is on, no debug address is configured and the
 * interpreter version supports NODE_OPTIONS, runWithDebuggerConnector binds a loopback Netty
 * server on a free port and hands that port to a NodeOptionsVariableDebugConfigurator; otherwise
 * runWithInspectArguments launches with an inspect port and connects to that address. Both paths
 * end in startSession, which opens the XDebugger session and folds the command line in its
 * console. The version lookup is asynchronous, and the chosen path then runs on the EDT under the
 * caller's client id.
 */
package com.jetbrains.nodeJs

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.configurations.WrappingRunConfiguration
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.AsyncProgramRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.target.value.TargetValue
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.javascript.debugger.CommandLineDebugConfigurator
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.LOG
import com.intellij.javascript.debugger.chrome.wip.EventLoopGroupProvider
import com.intellij.javascript.debugger.locationResolving.JSLocationResolver
import com.intellij.javascript.debugger.nodejs.NodeDebugConnector
import com.intellij.javascript.nodejs.NodeCommandLineUtil
import com.intellij.javascript.nodejs.debug.NodeCommandLineOwner
import com.intellij.javascript.nodejs.debug.NodeDebugCommandLineConfigurator
import com.intellij.javascript.nodejs.debug.NodeDebugRunConfiguration
import com.intellij.javascript.nodejs.debug.NodeDebuggableRunProfileState
import com.intellij.javascript.nodejs.debug.NodeLocalDebugRunProfileState
import com.intellij.javascript.nodejs.debug.NodeLocalDebuggableRunProfileState
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterManager
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter
import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryConfigurator
import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryManager
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.Strings
import com.intellij.ui.AppUIUtil
import com.intellij.util.text.SemVer
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager

import com.jetbrains.debugger.wip.WipLocalVmConnection

import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel

import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.InvalidPathException
import java.nio.file.Path

import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.Vm
import org.jetbrains.wip.SKIP_FIRST_PAUSE

internal class NodeDebugProgramRunner : AsyncProgramRunner<RunnerSettings>() {
  override fun getRunnerId() = "node-js.debug.program.runner"

  /**
   * Checks the profile as given, without unwrapping it, so only the debug executor combined with a
   * NodeDebugRunConfiguration instance is accepted.
   */
  override fun canRun(executorId: String, profile: RunProfile) =
    DefaultDebugExecutor.EXECUTOR_ID == executorId && profile is NodeDebugRunConfiguration

  override fun execute(environment: ExecutionEnvironment, state: RunProfileState): Promise<RunContentDescriptor?> {
    // Saving first means the launched Node process reads the editor's current content from disk.
    FileDocumentManager.getInstance().saveAllDocuments()

    val runProfile = environment.runProfile
    // Only schedules asynchronous work and does not wait for it, so launching is never delayed by
    // the library check.
    configureNodeCoreLibraries(runProfile, environment)

    // All four conditions must hold for the NODE_OPTIONS connector path; if any fails, the plain
    // inspect-argument launch at the end of the method is used directly.
    if (runProfile is NodeDebugRunConfiguration
        && (state is NodeDebuggableRunProfileState || state is NodeLocalDebuggableRunProfileState)
        && Registry.`is`("js.debugger.use.node.options")
        && !runProfile.hasConfiguredDebugAddress()) {
      val interpreter = runProfile.interpreter
      val promise = getVersionPromise(interpreter)
      // Captured here because the promise callback may run on another thread, where the current
      // client id would differ.
      val clientId = ClientId.getCurrentOrNull()
      return promise.thenAsync { version ->
        val result = AsyncPromise<RunContentDescriptor?>()
        // run on EDT under the caller's client id
        runInEdt {
          ClientId.withClientId(clientId) {
            val runPromise: Promise<RunContentDescriptor?> =
              if (NodeInterpreterUtil.supportsNodeOptions(interpreter, version)) {
                runWithDebuggerConnector(adapt(state), environment, version)
              }
              else {
                runWithInspectArguments(state, environment)
              }

            // Forwards either the descriptor or the failure of the chosen path into result, which
            // thenAsync returns to the caller.
            runPromise.processed(result)
          }
        }
        result
      }
    }

    return runWithInspectArguments(state, environment)
  }

  /**
   * Precondition: state is either a NodeDebuggableRunProfileState or a
   * NodeLocalDebuggableRunProfileState, as the check in execute guarantees; the wrapper only
   * delegates execute to the local state.
   */
  private fun adapt(state: RunProfileState): NodeDebuggableRunProfileState {
    return if (state is NodeDebuggableRunProfileState) state else object : NodeDebuggableRunProfileState {
      override fun execute(configurator: CommandLineDebugConfigurator): Promise<ExecutionResult?> {
        return (state as NodeLocalDebuggableRunProfileState).execute(configurator)
      }
    }
  }

  /**
   * Only local and WSL interpreters are asked for their version, cached or fetched. Any other
   * interpreter, including null, is treated as Node 12.0.0, so the quoted-path check in
   * runWithDebuggerConnector never rejects it.
   */
  private fun getVersionPromise(interpreter: NodeJsInterpreter?): Promise<SemVer> {
    return if (interpreter is NodeJsLocalInterpreter || interpreter is WslNodeInterpreter) {
      interpreter.provideCachedVersionOrFetch()
    }
    else Promises.resolvedPromise(SemVer("12.0.0", 12, 0, 0))
  }

  /**
   * Returns early when there is no interpreter, no configured core library version, or the
   * configurator is unavailable for this interpreter. Otherwise, once the version is known and
   * differs, for example configured for 16.0.0 while the interpreter reports 18.0.0, it
   * reconfigures the library on the UI thread while the project is alive and drops the location
   * resolver cache for this profile.
   */
  private fun configureNodeCoreLibraries(runProfile: RunProfile, environment: ExecutionEnvironment) {
    val nodeRunProfile = getRunProfile(runProfile)
    if (nodeRunProfile is NodeDebugRunConfiguration) {
      val interpreter = nodeRunProfile.interpreter
      if (interpreter == null) return

      val coreLibraryConfigurator = NodeCoreLibraryConfigurator.getInstance(environment.project)
      val configuredVersion = coreLibraryConfigurator.configuredCoreLibraryVersion
      if (configuredVersion == null || !coreLibraryConfigurator.isAvailable(interpreter)) return

      val promise = interpreter.provideCachedVersionOrFetch()
      promise.then { ver ->
        if (ver != null && ver != configuredVersion.nodeVersion) {
          AppUIUtil.invokeLaterIfProjectAlive(environment.project) {
            val roots = NodeCoreLibraryManager.getInstance(environment.project).associatedRoots
            coreLibraryConfigurator.configureAndAssociateWith(interpreter, ver, roots) { JSLocationResolver.getInstance().dropCache(runProfile) }
          }
        }
      }
    }
  }

  private fun runWithDebuggerConnector(state: NodeDebuggableRunProfileState,
                                       environment: ExecutionEnvironment,
                                       nodeVersion: SemVer?): Promise<RunContentDescriptor?> {
    // Only IOException and InvalidPathException cause a fallback to inspect arguments; any other
    // exception is rethrown to the caller.
    val debugConnectorPath: Path
    try {
      debugConnectorPath = NodeDebugConnector.getDebugConnectorPath()
    }
    catch (e: Exception) {
      if (e is IOException || e is InvalidPathException) {
        LOG.error("Cannot find nodeDebugInitializer/debugConnector.js. Installation is possibly broken", e)
        return runWithInspectArguments(state, environment)
      }
      throw e
    }

    // A connector path containing a space or a double quote is refused for Node older than 12.0.0,
    // for example 10.16.0, and the inspect-argument launch is used instead. A null version skips
    // this check.
    if (nodeVersion != null
        && !nodeVersion.isGreaterOrEqualThan(12, 0, 0)
        && Strings.containsAnyChar(debugConnectorPath.toString(), " \"")) {
      LOG.info("Node " + nodeVersion + " doesn't support NODE_OPTIONS with quoted paths: " +
               debugConnectorPath + ", please upgrade to Node 12.0.0 or later")
      return runWithInspectArguments(state, environment)
    }

    val project = environment.project
    // Uses the event loop group shared through the project service instead of creating a new one.
    val eventLoopGroup = project.service<EventLoopGroupProvider>().eventLoopGroup

    // One handler instance is added to every accepted child channel's pipeline, registered as a
    // gateway listener, and later given the debug process, so it is shared across all of them.
    val portsHandler = NodeDebugPortsHandler()
    val bootstrap = ServerBootstrap()
    bootstrap.group(eventLoopGroup)
      .channel(NioServerSocketChannel::class.java)
      .childHandler(object : ChannelInitializer<SocketChannel>() {
        override fun initChannel(ch: SocketChannel) {
          val pipeline = ch.pipeline()
          pipeline.addLast(portsHandler)
        }
      })
      .option(ChannelOption.SO_BACKLOG, 128)
    bootstrap.childOption(ChannelOption.SO_KEEPALIVE, true)
    // Port 0 lets the OS choose a free loopback port. sync blocks the calling thread, here the
    // EDT, until the bind completes.
    val channel = bootstrap.bind(NodeCommandLineUtil.getNodeLoopbackAddress(), 0).sync().channel()

    val address = channel.localAddress() as InetSocketAddress
    val publishPort = address.port
    LOG.info("JSDebugger publish port: $publishPort")


    // The cast holds because execute only takes this path for a NodeDebugRunConfiguration.
    val interpreter = (environment.runProfile as NodeDebugRunConfiguration).interpreter
    var interpreterPath: String? = null
    // A configured interpreter that is not local, or is Electron, is replaced by a detected
    // non-Electron local interpreter. If none is found, interpreterPath stays null.
    var localInterpreter = interpreter as? NodeJsLocalInterpreter

    if (!accept(localInterpreter)) {
      localInterpreter = findLocalNode()
    }
    if (localInterpreter != null) interpreterPath = localInterpreter.interpreterSystemIndependentPath

    // The chosen port and connector path travel to the launched process through this configurator,
    // together with the version and the optional interpreter path.
    val nodeDebugConfigurator = NodeOptionsVariableDebugConfigurator(publishPort, debugConnectorPath.toString(), nodeVersion, interpreterPath)


    val debugConnectionGatewayPromise = nodeDebugConfigurator.getDebugConnectionGatewayPromise()
    // The ports handler is attached as a listener only after the gateway promise resolves.
    debugConnectionGatewayPromise.then { gateway -> gateway.addListener(portsHandler) }

    val executionResultPromise = NodeDebuggableRunProfileState.execute(state, project, environment.runProfile, nodeDebugConfigurator)
    // If launching fails, the bound server channel is closed and the gateway shut down, so neither
    // remains open without a session.
    executionResultPromise
      .onError {
        channel.close()
        nodeDebugConfigurator.getDebugConnectionGatewayPromise().then { gateway -> gateway.shutdown() }
      }
    return executionResultPromise
      .then { executionResult ->
        startSession(environment, state, object : XDebugProcessStarter() {
          override fun start(session: XDebugSession): XDebugProcess {
            session.addSessionListener(object : XDebugSessionListener {
              // The same cleanup as on launch failure runs when the session stops, so the server
              // channel lives exactly as long as the session.
              override fun sessionStopped() {
                channel.close()
                nodeDebugConfigurator.getDebugConnectionGatewayPromise().then { gateway -> gateway.shutdown() }
              }
            })

            // The connection reports that it should not be disposed when it closes.
            val connection: WipLocalVmConnection = object : WipLocalVmConnection() {
              override fun shouldDisposeOnClose(): Boolean {
                return false
              }
            }
            val process =
              NodeChromeDebugProcess(session, NodeJSFileFinder(project), connection, executionResult)
            // debugProcess is assigned only here, after the handler is already in the pipeline and
            // registered with the gateway, so before this point it has no process.
            portsHandler.debugProcess = process

            // Lets the run profile state adjust the process before it is returned to the session.
            state.configureDebugProcess(process)
            return process
          }
        })
      }
  }

  /**
   * Tries the most relevant detected interpreter first, then the registered interpreters in order,
   * and returns the first one that is not Electron, or null if none qualifies.
   */
  private fun findLocalNode(): NodeJsLocalInterpreter? {
    val fromPath = NodeJsLocalInterpreterManager.getInstance().detectMostRelevant()
    if (accept(fromPath)) return fromPath

    for (interpreter in NodeJsLocalInterpreterManager.getInstance().interpreters) {
      if (accept(interpreter)) return interpreter
    }

    return null
  }

  /**
   * Rejects null and Electron interpreters.
   */
  private fun accept(interpreter: NodeJsLocalInterpreter?) = interpreter != null && !interpreter.isElectron

  /**
   * Fallback launch: the debug port goes on the command line through
   * NodeDebugCommandLineConfigurator. A NodeDebuggableRunProfileState is executed with it;
   * otherwise a NodeLocalDebugRunProfileState is given the port directly, and any other state uses
   * its plain execute, whose result must be non-null.
   */
  private fun runWithInspectArguments(state: RunProfileState, environment: ExecutionEnvironment): Promise<RunContentDescriptor?> {
    val runProfile = environment.runProfile
    val nodeRunProfile = getRunProfile(runProfile)
    val debugAddress = getDebugAddress(nodeRunProfile, state)

    val nodeRunConfiguration = nodeRunProfile as? NodeDebugRunConfiguration
    val interpreter = nodeRunConfiguration?.interpreter
    val configurator = NodeDebugCommandLineConfigurator.new_(debugAddress.port, interpreter)

    val executionResultPromise = if (state is NodeDebuggableRunProfileState) {
      NodeDebuggableRunProfileState.execute(state, environment.project, nodeRunProfile, configurator)
    }
    else {
      var result = (state as? NodeLocalDebugRunProfileState)?.execute(debugAddress.port)
      if (result == null) {
        result = state.execute(environment.executor, this)!!
      }
      Promises.resolvedPromise(result)
    }
    return executionResultPromise.thenAsync { executionResult ->
      NodeCommandLineUtil.configureUseInspectorProtocol(executionResult.processHandler,
                                                        configurator as? NodeDebugCommandLineConfigurator)

      // When the configurator has a port binding, the session connects to the loopback address
      // with the mapped local port, for example 9229; otherwise it uses the address computed
      // before launch.
      val debugAddressPromise = getLocalDebugAddress(configurator) ?: Promises.resolvedPromise(debugAddress)
      debugAddressPromise.then { localDebugAddress ->
        startSession(environment, state, object : XDebugProcessStarter() {
          override fun start(session: XDebugSession): XDebugProcess {
            val nodeJsDebuggableConfiguration = nodeRunProfile as? NodeJSDebuggableConfiguration
            // A NodeJSDebuggableConfiguration may create its own process; only if it does not, or
            // returns null, is the generic process built, which then needs a non-null address.
            val debugProcess = nodeJsDebuggableConfiguration?.createDebugProcess(localDebugAddress, session, executionResult, environment)
                               ?: createDebugProcess(localDebugAddress!!, interpreter, session,
                                                     NodeJSFileFinder(environment.project), executionResult)
            if (debugProcess is JavaScriptDebugProcess) {
              // For Node 7 or older, for example 6.11.0, the VM is marked with SKIP_FIRST_PAUSE
              // when the connection starts; newer or unknown versions are left unchanged.
              interpreter?.provideCachedVersionOrFetch { version ->
                if (version != null && version.major <= 7) {
                  debugProcess.getConnection().executeOnStart { vm: Vm ->
                    (vm as UserDataHolder).putUserData(SKIP_FIRST_PAUSE, true)
                  }
                }
              }
            }
            (state as? NodeDebuggableRunProfileState)?.configureDebugProcess(debugProcess)
            return debugProcess
          }
        })
      }
    }
  }

  /**
   * Returns null when the configurator is not a NodeDebugCommandLineConfigurator or has no port
   * binding, so the caller falls back to the computed address.
   */
  private fun getLocalDebugAddress(configurator: CommandLineDebugConfigurator): Promise<InetSocketAddress>? {
    val debugPortBinding = (configurator as? NodeDebugCommandLineConfigurator)?.debugPortBinding
    return debugPortBinding?.let {
      TargetValue.map(debugPortBinding) { port: Int ->
        InetSocketAddress(NodeCommandLineUtil.getNodeLoopbackAddress(), port)
      }.localValue
    }
  }

  private fun getRunProfile(runProfile: RunProfile): RunProfile = WrappingRunConfiguration.unwrapRunProfile(runProfile)

  /**
   * Starts the session through XDebuggerManager. When the state owns the command line and a
   * console exists, the command line is folded in that console, and the session's descriptor is
   * returned.
   */
  private fun startSession(environment: ExecutionEnvironment, state: RunProfileState, starter: XDebugProcessStarter): RunContentDescriptor {
    val session = XDebuggerManager.getInstance(environment.project).startSession(environment, starter)
    val runContentDescriptor = session.runContentDescriptor

    val view = session.consoleView
    if (state is NodeCommandLineOwner && view != null) {
      state.foldCommandLine(view, session.debugProcess.processHandler)
    }

    return runContentDescriptor
  }

  /**
   * A NodeJSDebuggableConfiguration computes the address from the state; any other profile goes
   * through computeDebugAddress, which gets only the configuration.
   */
  private fun getDebugAddress(configuration: RunProfile, state: RunProfileState): InetSocketAddress {
    return if (configuration is NodeJSDebuggableConfiguration) {
      configuration.computeDebugAddress(state)
    }
    else computeDebugAddress(configuration)
  }

}
