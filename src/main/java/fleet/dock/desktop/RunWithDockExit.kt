package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.RunMode
import fleet.util.async.track
import fleet.util.async.use

import java.nio.file.Path

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Loads dock metadata, dock paths and local settings in tracked background jobs, each one kept alive while the next runs.
suspend fun CoroutineScope.runWithDockExit(
  distributionLayout: FleetDistributionLayout,
  dockVersion: String,
  logsDirectoryPath: Path,
  productName: String,
  args: Array<String>,
  runMode: RunMode,
  reportingEnabled: Boolean,
  mainThread: MainThread,
  dockResources: DesktopDockResources,
  userHome: Path,
  protocolName: String,
  shipScopeDeferred: CompletableDeferred<ShipScope>,
  recentShipsDeferred: CompletableDeferred<RecentShips>,
  dock: DesktopDock,
  mainThreadContinuation: MainThread.MainThreadContinuation,
  startupStatistics: DockStartupStatistics,
  defaultThemeId: String,
  dockModuleLayersStorage: DockModuleLayersStorage,
  apiModuleLayer: ModuleLayer,
  workspaceOnly: Boolean,
  shutdown: DockExit,
): Unit = use(track(async(block = dockMetadataBlock(distributionLayout)), "dockMetadata")) { dockMetadata ->
  use(track(async(block = dockPathsBlock(distributionLayout, dockVersion, logsDirectoryPath, productName)), "dockPaths")) { dockPaths ->
    use(track(async(block = localSettingsBlock(dockPaths)), "localSettings"),
        localSettingsBody(distributionLayout, args, dockPaths, runMode, reportingEnabled, dockVersion, mainThread,
                          dockResources, userHome, protocolName, shipScopeDeferred, recentShipsDeferred, dockMetadata,
                          shutdown, dock, mainThreadContinuation, startupStatistics, defaultThemeId, dockModuleLayersStorage,
                          apiModuleLayer, workspaceOnly))
  }
}
