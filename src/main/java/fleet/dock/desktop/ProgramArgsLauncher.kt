/*
 * Reads program arguments and assembles the stage that follows. ProgramArgsLauncher is invoked
 * with a scope and the pending machine ID. It starts ProgramArgsReader over the raw argument array
 * in that scope, then passes the pending read to use together with a LocalStorageStage built from
 * its fields. The machine ID moves from an invoke argument to a LocalStorageStage constructor
 * field, just as httpClientApi moved one stage earlier. Nothing in this file awaits a value, so
 * the argument read, the machine ID and the HTTP client can all still be unfinished when
 * LocalStorageStage is built.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.net.HttpProxyConfiguration
import fleet.util.async.track
import fleet.util.async.use

import java.nio.file.Path

import javax.net.ssl.TrustManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Second startup stage. It starts ProgramArgsReader and pairs its pending result with LocalStorageStage,
 * which also receives the machine ID and all remaining dependencies. Only two values change form.
 * httpClientApi, an invoke argument in MachineIdLauncher, is a field here, and machineId arrives
 * as the invoke argument. Everything else is forwarded exactly as received, so constructor changes
 * must stay in step with MachineIdLauncher and LocalStorageStage.
 */
internal class ProgramArgsLauncher(private val args: Array<String>,
                                   private val dockPaths: Deferred<DockPaths>,
                                   private val runMode: RunMode,
                                   private val httpClientApi: Deferred<HttpClientApi>,
                                   private val reportingEnabled: Boolean,
                                   private val dockVersion: String,
                                   private val mainThread: MainThread,
                                   private val dockResources: DesktopDockResources,
                                   private val userHome: Path,
                                   private val protocolName: String,
                                   private val shipScopeDeferred: CompletableDeferred<ShipScope>,
                                   private val recentShipsDeferred: CompletableDeferred<RecentShips>,
                                   private val dockMetadata: Deferred<DockMetadata>,
                                   private val shutdown: DockExit,
                                   private val desktopDock: DesktopDock,
                                   private val mainThreadContinuation: MainThread.MainThreadContinuation,
                                   private val startupStatistics: DockStartupStatistics,
                                   private val defaultThemeId: String,
                                   private val env: Deferred<ShellEnv>,
                                   private val localSettings: Deferred<Map<String, String>>,
                                   private val distributionLayout: FleetDistributionLayout,
                                   private val trustManagerDeferred: Deferred<TrustManager>,
                                   private val dockModuleLayersStorage: DockModuleLayersStorage,
                                   private val apiModuleLayer: ModuleLayer,
                                   private val httpProxyConfigurationProvider: suspend (CoroutineScope) -> HttpProxyConfiguration,
                                   private val workspaceOnly: Boolean,
) : suspend (CoroutineScope, Deferred<String>) -> Unit {
  // machineId is neither awaited nor inspected here; it is only stored into the LocalStorageStage
  // constructor. Its result, or any failure, therefore surfaces wherever LocalStorageStage reads
  // it and not in this method. The same array reference is given both to ProgramArgsReader and to
  // LocalStorageStage. If either one changes the array's elements, the other will see the change.
  override suspend operator fun invoke(scope: CoroutineScope, machineId: Deferred<String>) {
    // Runs in the caller's scope, concurrently with the machine ID load. The same raw array is
    // also given to LocalStorageStage as args, so LocalStorageStage is combined with both the raw array
    // and this pending read.
    val getProgramArguments = scope.async(block = ProgramArgsReader(args = args)).track("getProgramArguments")
    // Every value is passed by name, so the list can follow any order; here args and machineId sit
    // in different places than in this class's constructor. Naming matters because several
    // parameters share a type. dockVersion, protocolName and defaultThemeId are all String, and
    // reportingEnabled and workspaceOnly are both Boolean. If these were passed by position,
    // swapping dockVersion and protocolName would still compile and would quietly hand the wrong
    // strings to LocalStorageStage.
    use(getProgramArguments, LocalStorageStage(
                                       dockPaths = dockPaths,
                                       runMode = runMode,
                                       httpClientApi = httpClientApi,
                                       reportingEnabled = reportingEnabled,
                                       dockVersion = dockVersion,
                                       mainThread = mainThread,
                                       dockResources = dockResources,
                                       userHome = userHome,
                                       protocolName = protocolName,
                                       args = args,
                                       shipScopeDeferred = shipScopeDeferred,
                                       recentShipsDeferred = recentShipsDeferred,
                                       dockMetadata = dockMetadata,
                                       shutdown = shutdown,
                                       desktopDock = desktopDock,
                                       mainThreadContinuation = mainThreadContinuation,
                                       startupStatistics = startupStatistics,
                                       defaultThemeId = defaultThemeId,
                                       env = env,
                                       localSettings = localSettings,
                                       distributionLayout = distributionLayout,
                                       trustManagerDeferred = trustManagerDeferred,
                                       dockModuleLayersStorage = dockModuleLayersStorage,
                                       apiModuleLayer = apiModuleLayer,
                                       machineId = machineId,
                                       httpProxyConfigurationProvider = httpProxyConfigurationProvider,
                                       workspaceOnly = workspaceOnly,
                                     ))
  }
}
