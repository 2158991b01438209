/*
 * Entry point: finds the distribution folder from the location the code was loaded from, reads its
 * `dock.properties`, records startup timestamps, and passes these values to
 * DesktopDockMainExitCode. The number that DesktopDockMainExitCode returns becomes the process's
 * exit code.
 */
package fleet.dock.desktop

import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.FleetDebugProbes
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlin.system.exitProcess

/** The distribution's data file, `dock.properties` beside the program: name, version, protocol, theme, apiVersion. */
internal fun readDistributionData(distributionLayout: FleetDistributionLayout): Properties =
  Properties().apply { Files.newBufferedReader(distributionLayout.appDirectory().resolve("dock.properties")).use(::load) }

fun main(args: Array<String>) {
  val bootstrapStartMs = System.currentTimeMillis()
  // When the JVM's start instant is unknown, the bootstrap start time is used, so the JVM's own
  // startup counts as zero milliseconds.
  val jvmStartMs = ProcessHandle.current().info().startInstant().map { it.toEpochMilli() }.orElse(bootstrapStartMs)
  // The distribution is the folder that holds the program (its jar, or its classes folder).
  val distributionLayout = FleetDistributionLayout(Path.of(DesktopDock::class.java.protectionDomain.codeSource.location.toURI()).parent)
  val data = readDistributionData(distributionLayout)
  // A missing key throws IllegalStateException before any startup stage runs.
  fun value(key: String) = data.getProperty(key) ?: error("The distribution's data file names no $key")
  // The boot layer is used both as the API layer and as the parent given to the layer storage.
  val apiModuleLayer = ModuleLayer.boot()
  val dockModuleLayersStorage = DockModuleLayersStorage(apiModuleLayer)
  val startupStatistics = DockStartupStatistics(jvmStartMs, bootstrapStartMs, System.currentTimeMillis())
  val beforeDebugProbesSetupMs = System.currentTimeMillis()
  val debugProbes = FleetDebugProbes()
  val exitCode = DesktopDockMainExitCode(
    beforeDebugProbesSetupMs = beforeDebugProbesSetupMs,
    productName = value("name"),
    dockVersion = value("version"),
    distributionLayout = distributionLayout,
    args = args,
    desktopDock = DesktopDock(),
    protocolName = value("protocol"),
    startupStatistics = startupStatistics,
    defaultThemeId = value("theme"),
    dockModuleLayersStorage = dockModuleLayersStorage,
    apiModuleLayer = apiModuleLayer,
  ).invoke(debugProbes)
  // `exitProcess` ends the JVM even while other threads are still running.
  exitProcess(exitCode)
}
