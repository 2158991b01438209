/*
 * Forms the second link of the desktop startup chain: it takes the deferred file manager, creates
 * a lazily started protocol handler job, and passes both on to DesktopDockShipSetup. The
 * constructor carries the same startup inputs as the file-manager stage, plus the window manager
 * deferred and the chosen default ship type, and forwards nearly all of them to the setup step.
 * protocolName is used only by the protocol handler, while windowManager and defaultShipType feed
 * both the handler and the setup. The file manager deferred arrives as the invoke argument and
 * becomes the setup's fileManagerDeferred argument.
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
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.net.HttpProxyConfiguration
import fleet.reporting.fus.api.FusApi
import fleet.util.async.track
import fleet.util.async.use

import javax.net.ssl.TrustManager

import kotlin.reflect.KFunction

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager

/**
 * Its function type takes Deferred<FileManager>, matching the file manager job it follows in the
 * file-manager stage. For that reason the window manager comes in as a constructor field instead
 * of as the invoke argument. Every field except protocolName is forwarded by name to the setup.
 */
internal class DesktopDockShipLauncher(private val windowManager: Deferred<WindowManager>,
                                       private val defaultShipType: ShipType,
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
                                       private val workspaceOnly: Boolean) : suspend CoroutineScope.(Deferred<FileManager>) -> Unit {
  // Awaits none of its deferred inputs itself. It only creates the protocol handler job and hands
  // everything on, so this call does not wait for the file manager or window manager to be ready.
  override suspend fun invoke(
    scope: CoroutineScope,
    fileManagerDeferred: Deferred<FileManager>
  ) {
    // The protocol handler is started lazily, only once something awaits it
    val protocolHandler = track(scope.async(start = CoroutineStart.LAZY, block = DesktopDockProtocolHandler(windowManager, defaultShipType, protocolName)), "protocolHandler")
    // The setup receives the protocol handler deferred through use and the file manager deferred
    // as a named argument, so the two jobs reach it by different routes. Because the handler is
    // lazy, DesktopDockProtocolHandler's block never runs unless something awaits or starts that
    // deferred. protocolName is deliberately absent here, since only the handler consumes it.
    use(protocolHandler, DesktopDockShipSetup(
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
      windowManager = windowManager,
      mainThreadContinuation = mainThreadContinuation,
      dockResources = dockResources,
      defaultShipType = defaultShipType,
      fusApi = fusApi,
      startupStatistics = startupStatistics,
      defaultThemeId = defaultThemeId,
      env = env,
      localSettings = localSettings,
      keychain = keychain,
      distributionLayout = distributionLayout,
      anonymizedMachineIdGenerator = anonymizedMachineIdGenerator,
      fileManagerDeferred = fileManagerDeferred,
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
