/*
 * Starts the supervisor ship API step of the desktop dock. supervisorShipApi builds a resource
 * from four of its inputs, wraps it in async and track under the name "supervisorShipApi", and
 * inside use passes all of its inputs, plus the value use supplies, to trustedPluginsState.
 * SupervisorShipApiLambda stores the same values as fields, so the step can be handed around as a
 * suspend CoroutineScope receiver lambda and started later. Each invoke reruns the whole chain
 * with those stored values.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainApi
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.impl.FleetProtocolHandlerImpl
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.net.HttpProxyConfiguration
import fleet.util.async.async
import fleet.util.async.resource
import fleet.util.async.track

import javax.net.ssl.TrustManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

import kotlin.reflect.KFunction

import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager

/**
 * The four values given to supervisorShipApiResource are also passed on unchanged below, so the
 * resource and the later steps read the same deferred objects. shipScopeDeferred,
 * recentShipsDeferred and filesToOpenDeferred are CompletableDeferreds shared by reference, so
 * completing one in any step is seen by every step holding it. The trustedPluginsState call runs
 * inside use, so it and everything nested in it return before this block does. regionUrlMapper and
 * httpProxyConfigurationProvider must be noinline because an inline function may pass a lambda
 * parameter on as a value only when it is marked that way.
 */
internal suspend inline fun supervisorShipApi(shipScopeDeferred: CompletableDeferred<ShipScope>, localStorageCreationResult: Deferred<LocalStorageCreationResult>, dockMetadata: Deferred<DockMetadata>, dockPaths: Deferred<DockPaths>, defaultThemeId: String, env: Deferred<ShellEnv>, localSettings: Deferred<Map<String, String>>, httpClientApi: Deferred<HttpClientApi>, shutdown: DockExit, keychain: Deferred<KeychainApi?>, desktopDock: DesktopDock, distributionLayout: FleetDistributionLayout, anonymizedMachineIdGenerator: KFunction<String>, fileManager: Deferred<FileManager>, trustManagerDeferred: Deferred<TrustManager>, dockModuleLayersStorage: DockModuleLayersStorage, apiModuleLayer: ModuleLayer, dockVersion: String, machineId: Deferred<String>, noinline regionUrlMapper: suspend (mappable: String) -> String, noinline httpProxyConfigurationProvider: suspend CoroutineScope.() -> HttpProxyConfiguration, regionSettings: RegionSettings, windowManager: Deferred<WindowManager>, recentShipsDeferred: CompletableDeferred<RecentShips>, args: Array<String>, normalizedArgs: Deferred<Array<String>>, runMode: RunMode, workspaceOnly: Boolean, filesToOpenDeferred: CompletableDeferred<List<String>>, protocolHandler: Deferred<FleetProtocolHandlerImpl>, defaultShipType: ShipType): Unit = track(async(resource(supervisorShipApiResource(shipScopeDeferred = shipScopeDeferred, localStorageCreationResult = localStorageCreationResult, dockMetadata = dockMetadata, dockPaths = dockPaths))), "supervisorShipApi").use { supervisorShipApiContext ->
    trustedPluginsState(
        localStorageCreationResult = localStorageCreationResult, defaultThemeId = defaultThemeId, env = env,
        dockPaths = dockPaths, localSettings = localSettings, httpClientApi = httpClientApi, shutdown = shutdown,
        keychain = keychain, desktopDock = desktopDock, distributionLayout = distributionLayout,
        anonymizedMachineIdGenerator = anonymizedMachineIdGenerator, fileManager = fileManager,
        trustManagerDeferred = trustManagerDeferred, dockModuleLayersStorage = dockModuleLayersStorage,
        dockMetadata = dockMetadata, apiModuleLayer = apiModuleLayer, dockVersion = dockVersion,
        machineId = machineId, regionUrlMapper = regionUrlMapper,
        httpProxyConfigurationProvider = httpProxyConfigurationProvider, regionSettings = regionSettings,
        windowManager = windowManager, shipScopeDeferred = shipScopeDeferred,
        recentShipsDeferred = recentShipsDeferred, args = args, normalizedArgs = normalizedArgs,
        runMode = runMode, workspaceOnly = workspaceOnly, filesToOpenDeferred = filesToOpenDeferred,
        protocolHandler = protocolHandler, defaultShipType = defaultShipType,
        supervisorShipApiContext = supervisorShipApiContext
    )
}

/** The app's running part, reported between its start and stop: supervisorShipApi with the same values. */
internal class SupervisorShipApiLambda(
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val dockMetadata: Deferred<DockMetadata>,
  private val dockPaths: Deferred<DockPaths>,
  private val defaultThemeId: String,
  private val env: Deferred<ShellEnv>,
  private val localSettings: Deferred<Map<String, String>>,
  private val httpClientApi: Deferred<HttpClientApi>,
  private val shutdown: DockExit,
  private val keychain: Deferred<KeychainApi?>,
  private val dock: DesktopDock,
  private val distributionLayout: FleetDistributionLayout,
  private val anonymizedMachineIdGenerator: KFunction<String>,
  private val fileManager: Deferred<FileManager>,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val apiModuleLayer: ModuleLayer,
  private val dockVersion: String,
  private val machineId: Deferred<String>,
  private val regionUrlMapper: suspend (String) -> String,
  private val httpProxyConfigurationProvider: suspend CoroutineScope.() -> HttpProxyConfiguration,
  private val regionSettings: RegionSettings,
  private val windowManager: Deferred<WindowManager>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val args: Array<String>,
  private val normalizedArgs: Deferred<Array<String>>,
  private val runMode: RunMode,
  private val workspaceOnly: Boolean,
  private val filesToOpenDeferred: CompletableDeferred<List<String>>,
  private val protocolHandler: Deferred<FleetProtocolHandlerImpl>,
  private val defaultShipType: ShipType,
) : suspend CoroutineScope.() -> Unit {
  // Runs the stored step by calling supervisorShipApi directly. It returns only after
  // trustedPluginsState and everything nested under it have returned.
  override suspend fun invoke(scope: CoroutineScope) {
    // Arguments go by position, so their order must match supervisorShipApi's parameter list
    // exactly, and the field dock fills the desktopDock slot. Most slots have distinct types, so a
    // misordering fails to compile. defaultThemeId and dockVersion, however, are both String and
    // would swap without any error.
    supervisorShipApi(shipScopeDeferred, localStorageCreationResult, dockMetadata, dockPaths, defaultThemeId, env, localSettings,
                      httpClientApi, shutdown, keychain, dock, distributionLayout, anonymizedMachineIdGenerator, fileManager,
                      trustManagerDeferred, dockModuleLayersStorage, apiModuleLayer, dockVersion, machineId, regionUrlMapper,
                      httpProxyConfigurationProvider, regionSettings, windowManager, recentShipsDeferred, args, normalizedArgs,
                      runMode, workspaceOnly, filesToOpenDeferred, protocolHandler, defaultShipType)
  }
}
