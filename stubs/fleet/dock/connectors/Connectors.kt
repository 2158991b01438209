// Stand-in for the dock's connectors module: path keys, lifecycle report types and ship descriptors.
package fleet.dock.connectors

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.ShipType
import java.nio.file.Path

object DockPathKeys {
  const val cachesPath = "caches"
  const val configPath = "config"
  const val localStoragePath = "localStorage"
  const val keychainPath = "keychain"
  const val shipsPath = "ships"
}

object LifecycleReports {
  enum class AppType { Desktop }
}

object LocalWorkspaceParams {
  val type = ShipType("local")
}

/** What a new ship is made from: its version (local storage may pin one), where it is installed, whether it updates. */
data class ShipDescriptor(val version: String, val installDirectory: Path, val autoUpdate: Boolean)

fun getDefaultShipDescriptor(localStorage: LocalStorage, apiVersion: String, dockPaths: DockPaths, autoUpdateEnabled: Boolean): ShipDescriptor {
  val version = localStorage["ship.version"] ?: apiVersion
  return ShipDescriptor(version, dockPaths.getPath(DockPathKeys.shipsPath)!!.resolve(version), autoUpdateEnabled)
}
