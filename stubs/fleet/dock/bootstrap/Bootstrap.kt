// Stand-in for the dock's bootstrap module: what the launcher knows before the dock starts.
package fleet.dock.bootstrap

import java.nio.file.Path

class DockModuleLayersStorage(val apiModuleLayer: ModuleLayer)

data class DockStartupStatistics(val jvmStartTimeMs: Long, val bootstrapStartTimeMs: Long, val bootstrapEndTimeMs: Long)

/** The installed distribution: the folder the program and its data file lie in. */
class FleetDistributionLayout(private val appDirectory: Path) {
  fun appDirectory(): Path = appDirectory
}

object UserHome {
  val userHome: Path? get() = System.getProperty("user.home")?.let { Path.of(it) }
}
