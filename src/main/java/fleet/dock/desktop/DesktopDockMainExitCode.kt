/*
 * Starts the desktop dock and returns its process exit code. DesktopDockMainExitCode is invoked
 * with debug probes. It resolves the log and config directories from the user home, sets up
 * logging and logs details about the environment. It then parses the run mode, doing headless
 * install or uninstall steps where needed, and blocks on runDesktopDockMain. That function nests a
 * shutdown guard, OpenTelemetry, a chosen main thread and dock-exit handling around
 * runWithDockExit. Timestamps taken along the way become synthetic spans, so startup phases show
 * up in tracing; any throwable ends the process with code 127.
 */
package fleet.dock.desktop

import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.bootstrap.UserHome
import fleet.dock.impl.FleetDebugProbes
import fleet.dock.impl.RunMode
import fleet.dock.impl.blockShutdown
import fleet.dock.impl.getConfigDirectoryPath
import fleet.dock.impl.getLogsDirectoryPath
import fleet.dock.impl.withDockExit
import fleet.dock.impl.withLogging
import fleet.preferences.isFleetTestMode
import fleet.reporting.opentelemetry.SyntheticSpanInfo
import fleet.reporting.opentelemetry.withOpenTelemetry
import fleet.reporting.shared.config.TracingConfigProperties
import fleet.util.async.logExceptions
import fleet.util.logging.KLogger
import fleet.util.os.Os
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

/**
 * The result is whatever blockShutdown returns for the nested block. The wrappers run in a fixed
 * order: shutdown guard with a 60-second timeout, then tracing, then the main thread, then dock
 * exit, then the pending RPC token.
 */
internal suspend fun runDesktopDockMain(
  beforeRunBlockingMs: Long,
  logsDirectoryPath: Path,
  debugProbes: FleetDebugProbes,
  startupStatistics: DockStartupStatistics,
  setupDebugProbesSpan: SyntheticSpanInfo,
  setupLoggingSpan: SyntheticSpanInfo,
  dockVersion: String,
  args: Array<String>,
  logger: KLogger,
  runMode: RunMode,
  distributionLayout: FleetDistributionLayout,
  productName: String,
  dockResources: DesktopDockResources,
  userHome: Path,
  protocolName: String,
  dock: DesktopDock,
  defaultThemeId: String,
  dockModuleLayersStorage: DockModuleLayersStorage,
  apiModuleLayer: ModuleLayer,
): Int {
  // Measures the gap from just before runBlocking was called in invoke to entry into this suspend
  // function.
  val runBlockingSpan = SyntheticSpanInfo("runBlocking", beforeRunBlockingMs, System.currentTimeMillis())

  val beforeDockExitMs = System.currentTimeMillis()

  return blockShutdown(
    timeoutMillis = 60000L,
    logsDirectoryPath = logsDirectoryPath,
    debugProbes = debugProbes,
  ) {
    // Covers the time from just before the blockShutdown call to entry into its block, so it times
    // the guard's setup.
    val blockShutdownSpan = SyntheticSpanInfo("dockExit", beforeDockExitMs, System.currentTimeMillis())
    // Ordered by phase. For example, with jvmStartTimeMs 1000, bootstrapStartTimeMs 1400 and
    // bootstrapEndTimeMs 1900, the first two spans run 1000–1400 and 1400–1900; the spans passed
    // in or built here follow on.
    val initialSpans = listOf(
      SyntheticSpanInfo("JVM Bootstrap", start = startupStatistics.jvmStartTimeMs, end = startupStatistics.bootstrapStartTimeMs),
      SyntheticSpanInfo("Fleet Bootstrap", start = startupStatistics.bootstrapStartTimeMs, end = startupStatistics.bootstrapEndTimeMs),
      setupDebugProbesSpan,
      setupLoggingSpan,
      runBlockingSpan,
      blockShutdownSpan,
    )
    withOpenTelemetry(
      serviceName = "Fleet Desktop",
      version = dockVersion,
      initialSpans = initialSpans,
    ) {
      // Only an exact "--workspaceOnly" element matches, at any position. The same flag picks the
      // main thread below and is also passed to runWithDockExit.
      val workspaceOnly = args.contains("--workspaceOnly")

      // Workspace-only runs use the eventLoopLess main thread; every other run uses eventLoop.
      val mainThread = if (workspaceOnly) {
        MainThread.eventLoopLess
      }
      else {
        MainThread.eventLoop
      }

      // Exceptions from the main-thread body are logged through this logger. The continuation it
      // supplies is handed to runWithDockExit unchanged.
      mainThread.runMainThread(logExceptions { logger }) { mainThreadContinuation ->

        val shipScopeDeferred = CompletableDeferred<ShipScope>()
        // Both deferreds start incomplete and are only passed on here; this function never
        // completes them itself.
        val recentShipsDeferred = CompletableDeferred<RecentShips>()

        // Reporting is disabled in test mode, during packaging operations (post-install/pre-uninstall)
        // and during schema generation.
        val reportingEnabled = !isFleetTestMode() &&
                               runMode !is RunMode.PostInstallation &&
                               runMode !is RunMode.PreUninstallation &&
                               !TracingConfigProperties.schemaGenerationMode

        // The value this block receives is forwarded to runWithDockExit as its shutdown argument.
        withDockExit("Dock desktop shutdown") {
          RpcService.mainRpcService.withPendingToken {
            runWithDockExit(
              distributionLayout = distributionLayout,
              dockVersion = dockVersion,
              logsDirectoryPath = logsDirectoryPath,
              productName = productName,
              args = args,
              runMode = runMode,
              reportingEnabled = reportingEnabled,
              mainThread = mainThread,
              dockResources = dockResources,
              userHome = userHome,
              protocolName = protocolName,
              shipScopeDeferred = shipScopeDeferred,
              recentShipsDeferred = recentShipsDeferred,
              dock = dock,
              mainThreadContinuation = mainThreadContinuation,
              startupStatistics = startupStatistics,
              defaultThemeId = defaultThemeId,
              dockModuleLayersStorage = dockModuleLayersStorage,
              apiModuleLayer = apiModuleLayer,
              workspaceOnly = workspaceOnly,
              shutdown = it,
            )
          }
        }
      }
    }
  }
}

/**
 * Implements the function type (FleetDebugProbes) -> Int, so an instance can be passed wherever
 * such a callback is expected. The constructor captures everything the launch needs except the
 * probes.
 */
internal class DesktopDockMainExitCode(
  private val beforeDebugProbesSetupMs: Long,
  private val productName: String,
  private val dockVersion: String,
  private val distributionLayout: FleetDistributionLayout,
  private val args: Array<String>,
  private val desktopDock: DesktopDock,
  private val protocolName: String,
  private val startupStatistics: DockStartupStatistics,
  private val defaultThemeId: String,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val apiModuleLayer: ModuleLayer,
) : (FleetDebugProbes) -> Int {
  override fun invoke(debugProbes: FleetDebugProbes): Int {
    // Runs from the timestamp the caller took before probe setup to now, which is the first step
    // of invoke.
    val setupDebugProbesSpan = SyntheticSpanInfo(
      spanName = "setupDebugProbes",
      start = beforeDebugProbesSetupMs,
      end = System.currentTimeMillis()
    )

    val userHome = UserHome.userHome
    // Sits outside the try, so a null user home fails here with a NullPointerException. That
    // exception does not reach the error dialog and exit 127.
    val logsDirectoryPath = getLogsDirectoryPath(userHome!!)
    val configDirectoryPath = getConfigDirectoryPath(userHome)

    try {
      val beforeLoggingSetupMs = System.currentTimeMillis()
      // The lowercased product name is passed as the third logging argument, for example "Fleet"
      // becomes "fleet". The lambda's Int becomes invoke's result.
      return withLogging(configDirectoryPath, logsDirectoryPath, productName.lowercase()) { logger ->
        val setupLoggingSpan = SyntheticSpanInfo(
          spanName = "setupLogging",
          start = beforeLoggingSetupMs,
          end = System.currentTimeMillis()
        )

        logger.info {
          "🚀🚀🚀 $productName $dockVersion take off 🚀🚀🚀"
        }
        logger.info {
          "Starting Launcher with command line arguments: ${args.joinToString(prefix = "[", postfix = "]")} under ${Os.name}-${Os.arch}"
        }
        logger.info {
          "Java Runtime: ${System.getProperty("java.vendor")} ${System.getProperty("java.runtime.version", System.getProperty("java.version", "unknown"))} (pid: ${ProcessHandle.current().pid()})"
        }
        logger.info {
          "OS: ${Os.name} ${Os.version}"
        }

        startupStatistics.run {
          logger.info {
            // With jvmStartTimeMs 1000, bootstrapStartTimeMs 1400 and bootstrapEndTimeMs 1900, the
            // log reads "BOOTSTRAP: 900ms [own=500ms, jvm=400ms]".
            val totalStartupTime = bootstrapEndTimeMs - jvmStartTimeMs
            val bootstrapTime = bootstrapEndTimeMs - bootstrapStartTimeMs
            val jvmTime = bootstrapStartTimeMs - jvmStartTimeMs
            "BOOTSTRAP: ${totalStartupTime}ms [own=${bootstrapTime}ms, jvm=${jvmTime}ms]"
          }
        }

        val dockResources = DesktopDockResources(distributionLayout.appDirectory())

        val runMode = RunMode.parseFrom(args)
        // Every run mode except Default sets the headless render property before any UI work
        // starts.
        when (runMode) {
          is RunMode.PostInstallation -> {
            System.setProperty("noria.render.mode", "headless")
            desktopDock.runDockPostInstallationSteps(
              postInstallation = runMode,
              dockResources = dockResources,
              userHome = userHome,
              distributionLayout = distributionLayout,
              productName = productName,
              ownProtocolName = protocolName,
            )
          }

          RunMode.PreUninstallation -> {
            System.setProperty("noria.render.mode", "headless")
            desktopDock.runDockPreUninstallationSteps(distributionLayout)
          }

          // Only the render mode changes here; class-list generation then goes through the same
          // main path as a normal launch.
          RunMode.GenerateAppCdsClassList -> {
            System.setProperty("noria.render.mode", "headless")
          }
          RunMode.Default -> {
          }
        }
        val beforeRunBlockingMs = System.currentTimeMillis()
        // Every run mode, including post-install and pre-uninstall, continues into
        // runDesktopDockMain; for those two modes reporting is turned off there.
        runBlocking { runDesktopDockMain(
          beforeRunBlockingMs,
          logsDirectoryPath,
          debugProbes,
          startupStatistics,
          setupDebugProbesSpan,
          setupLoggingSpan,
          dockVersion,
          args,
          logger,
          runMode,
          distributionLayout,
          productName,
          dockResources,
          userHome,
          protocolName,
          desktopDock,
          defaultThemeId,
          dockModuleLayersStorage,
          apiModuleLayer
        ) }
      }
    }
    catch (t: Throwable) {
      // Handles any throwable from logging setup onward, including failures inside runBlocking, by
      // showing an error and waiting before exiting with 127.
      showDockErrorAndWait(dockVersion, t)
      System.exit(127)
      // System.exit is not typed as Nothing, so this throw gives the catch branch a value the
      // compiler accepts; it only runs if exit returns.
      throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
    }
  }
}
