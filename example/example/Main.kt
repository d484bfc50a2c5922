// The host's part: starts one job of the plug-in code, named by the first argument.
package example

import kotlin.system.exitProcess

/**
 * usage is the line printed in the job list and after a usage error.
 */
class Job(val usage: String, val run: (List<String>) -> Unit)

/**
 * Insertion order is kept, so the job list prints in this order.
 */
val jobs: Map<String, Job> = linkedMapOf(
  "db-notifications" to Job("db-notifications", ::dbNotifications),
  "update-url" to Job("update-url <url> [--product PREFIX] [--premium-disabled]", ::updateUrl),
  "trial-page" to Job("trial-page <KIND>", ::trialPage),
  "widget" to Job("widget [enabled=BOOL] [direct=T] [ui=T] [idle=T] [interval=T] [termination=T] [pings=MS,...]  (T: 300, 300ms, 2s, 1m)", ::widget),
  "js-import" to Job("js-import <project-dir> <place-file> <file-to-import> <symbol> [--all] [--exclude NAME-OR-GLOB]...", ::jsImport),
  "db-watch" to Job("db-watch <jdbc-url> <user> <password> [--keep-alive SECONDS] --auto-close SECONDS [--tx]", ::dbWatch),
  "collab" to Job("collab HOST GUEST GUEST... [--ask=NAME]", ::collab),
  "stun" to Job("stun [--timeout SECONDS] <host:port>...", ::stun),
  "turn" to Job("turn <host:port> <user> <password> [--seconds N] [--peer host:port]", ::turn),
  "quic-echo" to Job("quic-echo [--no-peer] [--timeout SECONDS] <text>...", ::quicEcho),
  "wip-eval" to Job("wip-eval <script.js> <expression>...", ::wipEval),
  "wip-network" to Job("wip-network <page.html>", ::wipNetwork),
  "js-run" to Job("js-run <url> [--browser NAME]", ::jsRun),
  "js-debug" to Job("js-debug <url> [--browser NAME]", ::jsDebug),
  "node-debug" to Job("node-debug <script.js> [--node-options]", ::nodeDebug),
  "sql-cell" to Job("sql-cell <notebook.ipynb> <data-sources.json>", ::sqlCell),
  "plot-describe" to Job("plot-describe <file.csv>", ::plotDescribe),
  "plot-kernel" to Job("plot-kernel <file.csv> <variable>", ::plotKernel),
  "cell-toggle" to Job("cell-toggle <cell-count> <index>...", ::cellToggle),
  "ssh-agent-forward" to Job("ssh-agent-forward [AGENT_SOCKET]", ::sshAgentForward),
  "devcontainer-dialog" to Job("devcontainer-dialog <location> [--templates FILE] [--ok-after MS]", ::devcontainerDialog),
  "ml-score" to Job("ml-score <model.json> [--nan-cleaner] <PHASE>:<name>=<value>...", ::mlScore),
)

fun main(args: Array<String>) {
  // No arguments give a null key and so no job.
  val job = jobs[args.firstOrNull()]
  if (job == null) {
    println("jobs:")
    jobs.values.forEach { println("  ${it.usage}") }
    // Exit code 0 for no arguments or "help", 2 for an unknown job name.
    exitProcess(if (args.isEmpty() || args[0] == "help") 0 else 2)
  }
  try {
    // The job receives the arguments without its own name.
    job.run(args.drop(1))
  }
  catch (e: UsageException) {
    // Only usage errors are caught here; any other exception leaves main.
    System.err.println("${e.message}\nusage: ${job.usage}")
    exitProcess(2)
  }
  // exitProcess stops the JVM even while threads started by a job are still running.
  exitProcess(0)
}

class UsageException(message: String) : Exception(message)

/**
 * Returns Nothing, so callers can use it after ?: as a value of any type.
 */
fun usage(message: String): Nothing = throw UsageException(message)
