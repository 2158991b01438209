package fleet.dock.desktop

import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.FleetDebugProbes
import fleet.dock.impl.RunMode
import fleet.dock.impl.blockShutdown
import fleet.dock.impl.withDockExit
import fleet.preferences.isFleetTestMode
import fleet.reporting.opentelemetry.SyntheticSpanInfo
import fleet.reporting.opentelemetry.withOpenTelemetry
import fleet.reporting.shared.config.TracingConfigProperties
import fleet.util.async.logExceptions
import fleet.util.logging.KLogger
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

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
  // Covers the time from the caller's beforeRunBlockingMs until this function starts. It is built
  // here because telemetry is not running yet.
  val runBlockingSpan = SyntheticSpanInfo("runBlocking", beforeRunBlockingMs, System.currentTimeMillis())

  // Taken before blockShutdown so the "dockExit" span below measures only the time until its block
  // starts.
  val beforeDockExitMs = System.currentTimeMillis()

  // The result of blockShutdown is returned unchanged as this function's Int. The timeout is 60000
  // ms, that is 60 s.
  return blockShutdown(
    timeoutMillis = 60000L,
    logsDirectoryPath = logsDirectoryPath,
    debugProbes = debugProbes,
  ) {
    val blockShutdownSpan = SyntheticSpanInfo("dockExit", beforeDockExitMs, System.currentTimeMillis())
    // These spans happened before OpenTelemetry existed, so they are passed in with their recorded
    // times. "JVM Bootstrap" ends at bootstrapStartTimeMs, which is where "Fleet Bootstrap"
    // begins, so the two do not overlap.
    val initialSpans = listOf(
      SyntheticSpanInfo("JVM Bootstrap", startMs = startupStatistics.jvmStartTimeMs(), endMs = startupStatistics.bootstrapStartTimeMs()),
      SyntheticSpanInfo("Fleet Bootstrap", startMs = startupStatistics.bootstrapStartTimeMs(), endMs = startupStatistics.bootstrapEndTimeMs()),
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
      // main thread below and is also passed to runDocked.
      val workspaceOnly = args.contains("--workspaceOnly")

      val mainThread = if (workspaceOnly) {
        MainThread.eventLoopLess
      }
      else {
        MainThread.eventLoop
      }

      mainThread.runMainThread(logExceptions { logger }) { mainThreadContinuation ->

        val shipScopeDeferred = CompletableDeferred<CoroutineScope>()
        val recentShipsDeferred = CompletableDeferred<List<RecentShipMetadata>>()

        // Reporting is disabled in test mode, during packaging operations (post-install/pre-uninstall)
        // and during schema generation.
        val reportingEnabled = !isFleetTestMode() &&
                               runMode !is RunMode.PostInstallation &&
                               runMode !is RunMode.PreUninstallation &&
                               !TracingConfigProperties.schemaGenerationMode

        withDockExit("Dock desktop shutdown") {
          RpcService.mainRpcService.withPendingToken {
            // Runs inside both withDockExit and withPendingToken. It receives the continuation and
            // the two deferreds created above.
            runDocked(
              distributionLayout = distributionLayout,
              dockVersion = dockVersion,
              logsDirectoryPath = logsDirectoryPath,
              productName = productName,
              cliArgs = args,
              runMode = runMode,
              enableReporting = reportingEnabled,
              mainThread = mainThread,
              dockResources = dockResources,
              userHome = userHome,
              protocolName = protocolName,
              shipScopeDeferred = shipScopeDeferred,
              recentShipsDeferred = recentShipsDeferred,
              createDock = dock,
              mainThreadContinuation = mainThreadContinuation,
              startupStatistics = startupStatistics,
              defaultSchemeId = defaultThemeId,
              dockModuleLayersStorage = dockModuleLayersStorage,
              apiModuleLayer = apiModuleLayer,
              workspaceOnly = workspaceOnly,
            )
          }
        }
      }
    }
  }
}
