/*
 * Runs one startup stage that takes a keychain handle and passes every collected dependency on to
 * ReportingBlock. KeychainBlock is built once with the shared startup state, most of it
 * still-pending Deferred values, and its invoke receives the keychain separately. Each call
 * creates fresh region settings and opens a region URL mapper for the selected region. It then
 * runs ReportingBlock inside that mapper's use block, so the mapper is closed once reporting
 * returns or throws.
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
import fleet.dock.impl.region.regionUrlMapper
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.net.HttpProxyConfiguration
import java.nio.file.Path
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Stores the startup dependencies without awaiting any of them; invoke passes the Deferred values
 * on unresolved, so building this class never suspends.
 */
internal class KeychainBlock(
  private val httpClientApi: Deferred<HttpClientApi>,
  private val reportingEnabled: Boolean,
  private val dockPaths: Deferred<DockPaths>,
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
  private val distributionLayout: FleetDistributionLayout,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val apiModuleLayer: ModuleLayer,
  private val machineId: Deferred<String>,
  private val httpProxyConfigurationProvider: suspend CoroutineScope.() -> HttpProxyConfiguration,
  private val workspaceOnly: Boolean,
) {
  /**
   * The keychain Deferred may complete with null, and it is forwarded to ReportingBlock as the
   * same Deferred rather than being awaited here.
   */
  suspend operator fun invoke(
    scope: CoroutineScope,
    keychain: Deferred<KeychainApi?>,
  ) {
    // A new instance is created on every call. Its selectedRegionId is read once to choose the
    // mapper, and the same instance is then given to ReportingBlock, so later stages share these
    // settings.
    val regionSettings = RegionSettings()

    // The region URL mapper for the selected region stays alive while the reporting block runs.
    regionUrlMapper(regionSettings.selectedRegionId, regionUrlMapperBlock(httpClientApi)).use { regionUrlMapper ->
      ReportingBlock(reportingEnabled, dockPaths, httpClientApi, dockVersion, mainThread, dockResources, userHome, protocolName, args, normalizedArgs, shipScopeDeferred, recentShipsDeferred, localStorageCreationResult, dockMetadata, shutdown, runMode, dock, mainThreadContinuation, startupStatistics, defaultThemeId, env, localSettings, keychain, distributionLayout, trustManagerDeferred, dockModuleLayersStorage, apiModuleLayer, machineId, httpProxyConfigurationProvider, regionSettings, workspaceOnly).invoke(this, regionUrlMapper)
    }
  }

}
