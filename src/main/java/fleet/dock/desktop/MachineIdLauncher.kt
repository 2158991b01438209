/*
 * Builds a chain of startup stages, each a suspend function over a coroutine scope and one pending
 * value. MachineIdLauncher is invoked with a scope and the still-pending HTTP client. It starts
 * the machine ID read as a coroutine in that scope and builds a ProgramArgsLauncher from its own
 * fields plus that client. It then hands the pending ID and the new stage together to use. Nothing
 * here awaits either the ID or the client, so both are still pending when they are passed on.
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
 * Startup stage that begins loading the machine ID and hands it, with every other dependency, to
 * ProgramArgsLauncher. As a suspend (CoroutineScope, Deferred<HttpClientApi>) -> Unit it can be
 * passed to use like the other stages. Its constructor mirrors ProgramArgsLauncher's except
 * httpClientApi, which arrives here as an invoke argument. A dependency added to LocalStorageStage must
 * be threaded through both classes.
 */
internal class MachineIdLauncher(private val args: Array<String>,
                                 private val dockPaths: Deferred<DockPaths>,
                                 private val runMode: RunMode,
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
) : suspend (CoroutineScope, Deferred<HttpClientApi>) -> Unit {
  // The machine ID read becomes a coroutine of the scope passed in, so it follows that scope's
  // cancellation. httpClientApi arrives still pending and is only copied into the next stage's
  // constructor, without being awaited. Because of that, the machine ID read can start even if
  // client setup has not finished. Moving httpClientApi back into this class's constructor would
  // change its invoke shape, and then it would no longer fit where stages of type suspend
  // (CoroutineScope, Deferred<HttpClientApi>) -> Unit are expected.
  override suspend fun invoke(scope: CoroutineScope, httpClientApi: Deferred<HttpClientApi>) {
    // MachineIdReader serves as the async block, so it runs with the scope as its receiver. The
    // resulting Deferred is passed through track under the name loadMachineId. It ends up in
    // ProgramArgsLauncher's machineId parameter, which is typed Deferred<String>, so whatever this
    // chain produces must be a pending String. Awaiting it here instead would hold back building
    // the next stage until the ID is read.
    val loadMachineId = scope.async(block = MachineIdReader()).track("loadMachineId")
    // The pending machine ID is paired with the next stage, which forwards it unchanged to
    // LocalStorageStage as machineId.
    use(loadMachineId, ProgramArgsLauncher(
                           args = args,
                           dockPaths = dockPaths,
                           runMode = runMode,
                           httpClientApi = httpClientApi,
                           reportingEnabled = reportingEnabled,
                           dockVersion = dockVersion,
                           mainThread = mainThread,
                           dockResources = dockResources,
                           userHome = userHome,
                           protocolName = protocolName,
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
                           httpProxyConfigurationProvider = httpProxyConfigurationProvider,
                           workspaceOnly = workspaceOnly,
                         ))
  }
}
