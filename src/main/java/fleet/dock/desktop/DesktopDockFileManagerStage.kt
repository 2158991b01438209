/*
 * Runs the file-manager step of desktop dock startup and then hands control on to ship launching.
 * When invoked with a scope and a deferred window manager, it picks the default ship type and
 * starts DesktopDockFileManagerLoader for userHome as an eagerly started async job named
 * "fileManager". It then passes that deferred, together with every other constructor value, to a
 * DesktopDockShipLauncher through use. The launcher gets the file manager only as a Deferred, so
 * loading runs alongside whatever the launcher does before awaiting it. userHome is used here and
 * not forwarded, and the window manager deferred becomes the launcher's windowManager field.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainApi
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.net.HttpProxyConfiguration
import fleet.preferences.fleetProperty
import fleet.reporting.fus.api.FusApi
import fleet.util.async.track
import fleet.util.async.use

import java.nio.file.Path

import javax.net.ssl.TrustManager

import kotlin.reflect.KFunction

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

import noria.windowManagement.api.WindowManager

/**
 * Holds the startup inputs, most of them Deferred values produced by other startup work, and
 * forwards them unchanged to the launcher. The class is itself a suspend function with a
 * CoroutineScope receiver that takes the window manager, so it can be passed wherever such a stage
 * block is expected. This class awaits none of the deferred inputs.
 */
internal class DesktopDockFileManagerStage(private val userHome: Path,
                                           private val protocolName: String,
                                           private val args: Array<String>,
                                           private val normalizedArgs: Deferred<Array<String>>,
                                           private val shipScopeDeferred: CompletableDeferred<ShipScope>,
                                           private val recentShipsDeferred: CompletableDeferred<RecentShips>,
                                           private val dockPaths: Deferred<DockPaths>,
                                           private val httpClientApi: Deferred<HttpClientApi>,
                                           private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
                                           private val dockMetadata: Deferred<DockMetadata>,
                                           private val shutdown: DockExit,
                                           private val runMode: RunMode,
                                           private val desktopDock: DesktopDock,
                                           private val mainThreadContinuation: MainThread.MainThreadContinuation,
                                           private val dockResources: DesktopDockResources,
                                           private val fusApi: FusApi,
                                           private val startupStatistics: DockStartupStatistics,
                                           private val defaultThemeId: String,
                                           private val env: Deferred<ShellEnv>,
                                           private val localSettings: Deferred<Map<String, String>>,
                                           private val keychain: Deferred<KeychainApi?>,
                                           private val distributionLayout: FleetDistributionLayout,
                                           private val anonymizedMachineIdGenerator: KFunction<String>,
                                           private val trustManagerDeferred: Deferred<TrustManager>,
                                           private val dockModuleLayersStorage: DockModuleLayersStorage,
                                           private val apiModuleLayer: ModuleLayer,
                                           private val dockVersion: String,
                                           private val machineId: Deferred<String>,
                                           private val regionUrlMapper: suspend (String) -> String,
                                           private val httpProxyConfigurationProvider: suspend CoroutineScope.() -> HttpProxyConfiguration,
                                           private val regionSettings: RegionSettings,
                                           private val workspaceOnly: Boolean) : suspend CoroutineScope.(Deferred<WindowManager>) -> Unit {
  // The file manager job is started as a child of the given scope, so cancelling that scope also
  // cancels the loader under normal structured concurrency.
  override suspend fun invoke(
    scope: CoroutineScope,
    windowManagerDeferred: Deferred<WindowManager>
  ) {
    // When fleet.default.ship.type is set, it overrides the default ship type. For example, a
    // value of "x" yields ShipType("x"), while an unset property gives null and falls back to
    // LocalWorkspaceParams.type. The property is read again on every invocation and is not cached
    // in a field.
    val defaultShipType = fleetProperty("fleet.default.ship.type")?.let(::ShipType) ?: LocalWorkspaceParams.type

    // Uses the default CoroutineStart, so loading begins at once rather than on first await,
    // unlike the lazily started protocol handler in the launcher. The loader instance is itself
    // the async block and receives the scope as its receiver. The resulting job is passed to track
    // under the name "fileManager".
    val fileManager = track(scope.async(block = DesktopDockFileManagerLoader(userHome)), "fileManager")
    // The named arguments map one-to-one onto fields of the same name. Adding a startup input
    // therefore means changing this constructor, this call and the launcher's constructor
    // together. The only exception is the window manager, which arrives as the invoke parameter
    // rather than as a field.
    use(fileManager, DesktopDockShipLauncher(
      windowManager = windowManagerDeferred,
      defaultShipType = defaultShipType,
      protocolName = protocolName,
      args = args,
      normalizedArgs = normalizedArgs,
      shipScopeDeferred = shipScopeDeferred,
      recentShipsDeferred = recentShipsDeferred,
      dockPaths = dockPaths,
      httpClientApi = httpClientApi,
      localStorageCreationResult = localStorageCreationResult,
      dockMetadata = dockMetadata,
      shutdown = shutdown,
      runMode = runMode,
      desktopDock = desktopDock,
      mainThreadContinuation = mainThreadContinuation,
      dockResources = dockResources,
      fusApi = fusApi,
      startupStatistics = startupStatistics,
      defaultThemeId = defaultThemeId,
      env = env,
      localSettings = localSettings,
      keychain = keychain,
      distributionLayout = distributionLayout,
      anonymizedMachineIdGenerator = anonymizedMachineIdGenerator,
      trustManagerDeferred = trustManagerDeferred,
      dockModuleLayersStorage = dockModuleLayersStorage,
      apiModuleLayer = apiModuleLayer,
      dockVersion = dockVersion,
      machineId = machineId,
      regionUrlMapper = regionUrlMapper,
      httpProxyConfigurationProvider = httpProxyConfigurationProvider,
      regionSettings = regionSettings,
      workspaceOnly = workspaceOnly,
    ))
  }
}
