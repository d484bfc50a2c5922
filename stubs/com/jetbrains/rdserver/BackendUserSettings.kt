// Stand-in for the backend's user settings: the name the host user shows to guests.
package com.jetbrains.rdserver

object BackendUserSettings {
  var hostUserName: String = "host"
}
