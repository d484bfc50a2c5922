// Stand-in for the host platform's browser settings and launcher: one Chromium entry (run headless) when
// `chromium` is on the PATH (or the `chromium.path` system property names it), and a Firefox entry.
package com.intellij.ide.browsers

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

enum class BrowserFamily { CHROME, FIREFOX }

class WebBrowser(val id: String, val name: String, val family: BrowserFamily, val path: String?) {
  override fun toString() = name
}

class WebBrowserManager {
  val browsers: List<WebBrowser> = listOf(
    WebBrowser("98ca6316-2f89-46d9-a9e5-fa9e2b0625b3", "Chromium", BrowserFamily.CHROME, findOnPath(System.getProperty("chromium.path") ?: "chromium")),
    WebBrowser("bfcbd5a7-8a43-4e0c-8a2d-4d5d2e6c46a8", "Firefox", BrowserFamily.FIREFOX, findOnPath("firefox")))

  fun getBrowsers(condition: Condition<WebBrowser>): List<WebBrowser> = browsers.filter { condition.value(it) }

  fun getFirstBrowser(family: BrowserFamily): WebBrowser = browsers.first { it.family == family }

  companion object {
    private val instance = WebBrowserManager()

    @JvmStatic
    fun getInstance() = instance

    private fun findOnPath(name: String): String? =
      if (name.contains('/')) name.takeIf { File(it).canExecute() }
      else System.getenv("PATH").split(File.pathSeparator).map { File(it, name) }.find { it.canExecute() }?.path
  }
}

/** Opens a URL in a browser process. Headless, a Chromium window shows the page by printing its DOM. */
class BrowserLauncher {
  fun browse(url: String, browser: WebBrowser?, project: Project?): Process {
    val path = browser?.path ?: throw IllegalStateException("Browser ${browser?.name} is not installed")
    val profile = Files.createTempDirectory("browser profile")
    return ProcessBuilder(listOf(path) + HEADLESS_ARGUMENTS + listOf("--user-data-dir=$profile", "--dump-dom", url))
      .redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.DISCARD).start()
      .also { cleanUpOnExit(it, profile) }
  }

  companion object {
    val HEADLESS_ARGUMENTS = listOf("--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
                                    "--disable-component-update", "--disable-sync", "--no-first-run")
    private val instance = BrowserLauncher()

    @JvmStatic
    fun getInstance() = instance

    /** When the program ends, the browser ends too and its profile directory goes. */
    fun cleanUpOnExit(process: Process, profile: Path) {
      Runtime.getRuntime().addShutdownHook(Thread {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
        profile.toFile().deleteRecursively()
      })
    }
  }
}
