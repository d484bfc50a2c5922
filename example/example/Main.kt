// The host's part: starts one job of the plug-in code, named by the first argument.
package example

import kotlin.system.exitProcess

class Job(val usage: String, val run: (List<String>) -> Unit)

val jobs: Map<String, Job> = linkedMapOf(
  "db-notifications" to Job("db-notifications", ::dbNotifications),
  "update-url" to Job("update-url <url> [--product PREFIX] [--premium-disabled]", ::updateUrl),
  "trial-page" to Job("trial-page <KIND>", ::trialPage),
  "ssh-agent-forward" to Job("ssh-agent-forward [AGENT_SOCKET]", ::sshAgentForward),
  "devcontainer-dialog" to Job("devcontainer-dialog <location> [--templates FILE] [--ok-after MS]", ::devcontainerDialog),
  "ml-score" to Job("ml-score <model.json> [--nan-cleaner] <PHASE>:<name>=<value>...", ::mlScore),
)

fun main(args: Array<String>) {
  val job = jobs[args.firstOrNull()]
  if (job == null) {
    println("jobs:")
    jobs.values.forEach { println("  ${it.usage}") }
    exitProcess(if (args.isEmpty() || args[0] == "help") 0 else 2)
  }
  try {
    job.run(args.drop(1))
  }
  catch (e: UsageException) {
    System.err.println("${e.message}\nusage: ${job.usage}")
    exitProcess(2)
  }
  exitProcess(0)
}

class UsageException(message: String) : Exception(message)

fun usage(message: String): Nothing = throw UsageException(message)
