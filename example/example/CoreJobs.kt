/*
 * Three jobs that print what platform code produces: database notification groups compared with
 * their deprecated constants, an update-request URL after every registered extension has amended
 * it, and the trial page for one page kind. Each job parses its own argument list and calls usage
 * on bad input, which Main turns into a message and exit code 2.
 */
package example

import com.intellij.database.ConnDatabaseNotifications
import com.intellij.database.DatabaseNotifications
import com.intellij.openapi.updateSettings.impl.UpdateRequestParametersProvider
import com.intellij.platform.trialPromotion.idesWithFreeTier.TrialPageKind
import com.intellij.platform.trialPromotion.idesWithFreeTier.vision.TrialTabVisionContentProvider
import com.intellij.util.Urls

/**
 * The DatabaseNotifications constants compared below are deprecated.
 */
@Suppress("DEPRECATION", "removal")
fun dbNotifications(args: List<String>) {
  if (args.isNotEmpty()) usage("no arguments expected")
  val pairs = listOf(
    ConnDatabaseNotifications.GENERAL_BALLOON_GROUP() to DatabaseNotifications.GENERAL_BALLOON_GROUP,
    ConnDatabaseNotifications.DATABASE_VIEW_GROUP() to DatabaseNotifications.DATABASE_VIEW_GROUP,
    ConnDatabaseNotifications.DATABASE_VIEW_LOG_GROUP() to DatabaseNotifications.DATABASE_VIEW_LOG_GROUP,
    ConnDatabaseNotifications.REFACTORING_GROUP() to DatabaseNotifications.REFACTORING_GROUP,
    ConnDatabaseNotifications.DATABASE_EXECUTION_GROUP() to DatabaseNotifications.DATABASE_EXECUTION_GROUP,
    ConnDatabaseNotifications.DATABASE_DETECTION_GROUP() to DatabaseNotifications.DATABASE_DETECTION_GROUP,
    ConnDatabaseNotifications.DATABASE_LONG_RUNNING_GROUP() to DatabaseNotifications.DATABASE_LONG_RUNNING_GROUP,
    ConnDatabaseNotifications.DATABASE_CANCEL_GROUP() to DatabaseNotifications.DATABASE_CANCEL_GROUP,
  )
  for ((group, deprecated) in pairs) {
    // === tests identity, not equality; a null group prints null for its fields and false.
    println("${group?.displayId} [${group?.displayType}] same as deprecated constant: ${group === deprecated}")
  }
}

fun updateUrl(args: List<String>) {
  val url = args.filterIndexed { i, a -> !a.startsWith("--") && args.getOrNull(i - 1) != "--product" }.firstOrNull() ?: usage("no URL given")
  args.indexOf("--product").takeIf { it >= 0 }?.let {
    // Set before the extensions are asked to amend the URL.
    System.setProperty("idea.platform.prefix", args.getOrNull(it + 1) ?: usage("--product needs a prefix"))
  }
  if ("--premium-disabled" in args) System.setProperty("idea.disabled.plugins", "com.intellij.modules.ultimate")
  // Each provider receives the previous provider's output, in extension-list order, starting from
  // the parsed URL.
  val amended = UpdateRequestParametersProvider.EP_NAME.extensionList.fold(Urls.newFromEncoded(url)) { u, p -> p.amendUpdateRequest(u) }
  println(amended.toExternalForm())
}

fun trialPage(args: List<String>) {
  val name = args.singleOrNull() ?: usage("one page kind expected")
  // Exact, case-sensitive match on the enum entry name.
  val kind = TrialPageKind.entries.find { it.name == name }
             ?: usage("unknown kind $name; kinds: ${TrialPageKind.entries.joinToString()}")
  for (provider in TrialTabVisionContentProvider.EP_NAME.extensionList) {
    val source = provider.getResource(kind)
    // A provider with no page for this kind is reported and skipped.
    if (source == null) {
      println("$kind: no page")
      continue
    }
    println("$kind: $source")
    // A null stream prints "(missing)" instead of the page text.
    println(source.openStream()?.bufferedReader()?.readText()?.trim() ?: "(missing)")
  }
}
