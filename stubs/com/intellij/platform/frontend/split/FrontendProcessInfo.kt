// Stand-in for the frontend's process info: a controller process (system property frontend.controller=true) drives an unattended host.
package com.intellij.platform.frontend.split

object FrontendProcessInfo {
  fun isController(): Boolean = java.lang.Boolean.getBoolean("frontend.controller")
}
