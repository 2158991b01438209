/*
 * Wraps the construction of MainFusStarter in withReportingRestrictions and passes the reporting
 * flag alongside it. ReportingBlock stores the startup state it receives from KeychainBlock. On
 * invoke, it adds the region URL mapper it is given and builds one MainFusStarter from all of
 * these values. No dependency is awaited here; every Deferred goes on exactly as received.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainApi
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.impl.withReportingRestrictions
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.net.HttpProxyConfiguration
import java.nio.file.Path
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * reportingEnabled is the only field not passed to MainFusStarter; it goes to
 * withReportingRestrictions instead. regionSettings and keychain arrive already chosen by
 * KeychainBlock.
 */
internal class ReportingBlock(
  private val reportingEnabled: Boolean,
  private val dockPaths: Deferred<DockPaths>,
  private val httpClientApi: Deferred<HttpClientApi>,
  private val dockVersion: String,
  private val mainThread: MainThread,
  private val dockResources: DesktopDockResources,
  private val userHome: Path,
  private val protocolName: String,
  private val args: Array<String>,
  private val normalizedArgs: Deferred<Array<String>>,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val dockMetadata: Deferred<DockMetadata>,
  private val shutdown: DockExit,
  private val runMode: RunMode,
  private val dock: DesktopDock,
  private val mainThreadContinuation: MainThread.MainThreadContinuation,
  private val startupStatistics: DockStartupStatistics,
  private val defaultThemeId: String,
  private val env: Deferred<ShellEnv>,
  private val localSettings: Deferred<Map<String, String>>,
  private val keychain: Deferred<KeychainApi?>,
  private val distributionLayout: FleetDistributionLayout,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val apiModuleLayer: ModuleLayer,
  private val machineId: Deferred<String>,
  private val httpProxyConfigurationProvider: suspend CoroutineScope.() -> HttpProxyConfiguration,
  private val regionSettings: RegionSettings,
  private val workspaceOnly: Boolean,
) {
  // The mapper arrives as an argument rather than a field, which ties it to the call that
  // KeychainBlock makes inside the mapper's use block. Every argument to MainFusStarter is
  // positional, and several share a type. For example, dockVersion, protocolName and
  // defaultThemeId are all String, and many others are Deferred, so swapping two of them would
  // still compile.
  suspend operator fun invoke(
    scope: CoroutineScope,
    regionUrlMapper: suspend (String) -> String,
  ) {
    // reportingEnabled is handed to withReportingRestrictions next to the block. The arguments
    // must keep MainFusStarter's parameter order.
    withReportingRestrictions(reportingEnabled, MainFusStarter(dockPaths, httpClientApi, regionUrlMapper, dockVersion, mainThread, dockResources, userHome, protocolName, args, normalizedArgs, shipScopeDeferred, recentShipsDeferred, localStorageCreationResult, dockMetadata, shutdown, runMode, dock, mainThreadContinuation, startupStatistics, defaultThemeId, env, localSettings, keychain, distributionLayout, trustManagerDeferred, dockModuleLayersStorage, apiModuleLayer, machineId, httpProxyConfigurationProvider, regionSettings, workspaceOnly))
  }
}
