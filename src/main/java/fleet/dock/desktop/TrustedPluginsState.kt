/*
 * Runs the trusted plugins state step, which supervisorShipApi calls inside its own use block.
 * trustedPluginsState builds a resource from localStorageCreationResult alone, wraps it in async
 * and track under the name "trusted plugins state", and inside use forwards all of its inputs to
 * trustedPluginsStateBody. The outer step's value arrives as supervisorShipApiContext, a
 * Deferred<CoroutineContext>, and is handed to the body unchanged alongside everything else.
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

import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KFunction

import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager

/**
 * Only localStorageCreationResult feeds trustedPluginsStateResource, and the same deferred is also
 * given to the body, so both read one shared value. Because the body runs inside use, it finishes
 * before this step ends, and this step in turn ends before the enclosing supervisorShipApi block.
 * The two lambda parameters are noinline for the same reason as in supervisorShipApi: they are
 * passed on as values.
 */
internal suspend inline fun trustedPluginsState(localStorageCreationResult: Deferred<LocalStorageCreationResult>, defaultThemeId: String, env: Deferred<ShellEnv>, dockPaths: Deferred<DockPaths>, localSettings: Deferred<Map<String, String>>, httpClientApi: Deferred<HttpClientApi>, shutdown: DockExit, keychain: Deferred<KeychainApi?>, desktopDock: DesktopDock, distributionLayout: FleetDistributionLayout, anonymizedMachineIdGenerator: KFunction<String>, fileManager: Deferred<FileManager>, trustManagerDeferred: Deferred<TrustManager>, dockModuleLayersStorage: DockModuleLayersStorage, dockMetadata: Deferred<DockMetadata>, apiModuleLayer: ModuleLayer, dockVersion: String, machineId: Deferred<String>, noinline regionUrlMapper: suspend (mappable: String) -> String, noinline httpProxyConfigurationProvider: suspend CoroutineScope.() -> HttpProxyConfiguration, regionSettings: RegionSettings, windowManager: Deferred<WindowManager>, shipScopeDeferred: CompletableDeferred<ShipScope>, recentShipsDeferred: CompletableDeferred<RecentShips>, args: Array<String>, normalizedArgs: Deferred<Array<String>>, runMode: RunMode, workspaceOnly: Boolean, filesToOpenDeferred: CompletableDeferred<List<String>>, protocolHandler: Deferred<FleetProtocolHandlerImpl>, defaultShipType: ShipType, supervisorShipApiContext: Deferred<CoroutineContext>): Unit = track(async(resource(trustedPluginsStateResource(localStorageCreationResult))), "trusted plugins state").use {
    // Named arguments keep this long forwarding call independent of trustedPluginsStateBody's
    // parameter order, unlike the positional call in SupervisorShipApiLambda.invoke. Reordering
    // parameters there therefore cannot silently swap same-typed values such as defaultThemeId and
    // dockVersion. supervisorShipApiContext comes from the enclosing step rather than from this
    // step's use block.
    trustedPluginsStateBody(
        localStorageCreationResult = localStorageCreationResult, defaultThemeId = defaultThemeId,
        env = env, dockPaths = dockPaths, localSettings = localSettings, httpClientApi = httpClientApi,
        shutdown = shutdown, keychain = keychain, supervisorShipApiContext = supervisorShipApiContext,
        desktopDock = desktopDock, distributionLayout = distributionLayout,
        anonymizedMachineIdGenerator = anonymizedMachineIdGenerator, fileManager = fileManager,
        trustManagerDeferred = trustManagerDeferred, dockModuleLayersStorage = dockModuleLayersStorage,
        dockMetadata = dockMetadata, apiModuleLayer = apiModuleLayer, dockVersion = dockVersion,
        machineId = machineId, regionUrlMapper = regionUrlMapper,
        httpProxyConfigurationProvider = httpProxyConfigurationProvider, regionSettings = regionSettings,
        windowManager = windowManager, shipScopeDeferred = shipScopeDeferred,
        recentShipsDeferred = recentShipsDeferred, args = args, normalizedArgs = normalizedArgs,
        runMode = runMode, workspaceOnly = workspaceOnly, filesToOpenDeferred = filesToOpenDeferred,
        protocolHandler = protocolHandler, defaultShipType = defaultShipType
    )
}
