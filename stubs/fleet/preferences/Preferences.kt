// Stand-in for the dock's fleet.preferences module: preferences read from system properties.
package fleet.preferences

import java.nio.file.Path

fun fleetProperty(name: String): String? = System.getProperty(name)

fun isFleetTestMode(): Boolean = fleetProperty("dock.test.mode").toBoolean()

val shipAutoUpdateEnabled: Boolean get() = fleetProperty("dock.ship.autoUpdate")?.toBoolean() ?: true

/** Set when the dock runs from its sources: `-Ddock.sources=<the sources' folder>`. */
object FleetFromSourcesPaths {
  val isRunningFromSources: Boolean get() = fleetProperty("dock.sources") != null
  val dockAppDevIconFile: Path get() = Path.of(fleetProperty("dock.sources")!!, "dock-dev-icon.png")
}
