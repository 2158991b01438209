/*
 * Provides the suspend-function objects that the startup chain calls: one loads a FileManager
 * rooted at the user's home, one builds the handler for the dock's own URL scheme, and one is the
 * final setup stage. The setup stage waits for the window manager, registers handlers for
 * open-files and open-URLs requests in a new registry, and sets the dock icon. It then passes
 * everything to runDesktopDockEventLoop. The setup stage creates one deferred for the first files
 * to open, and hands it to both the open-files handler and the event loop call.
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
import fleet.dock.impl.FleetProtocolHandlerImpl
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.net.HttpProxyConfiguration
import fleet.reporting.fus.api.FusApi
import java.nio.file.Path
import javax.net.ssl.TrustManager
import kotlin.reflect.KFunction
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.EventHandlerRegistryImpl
import noria.windowManagement.extensions.OpenFilesRequest
import noria.windowManagement.extensions.OpenUrlsRequest

internal class DesktopDockFileManagerLoader(private val userHome: Path) : suspend CoroutineScope.() -> FileManager {
  /**
   * Each call builds a new FileManager, and the scope is not used.
   */
  override suspend fun invoke(scope: CoroutineScope): FileManager = FileManager(userHome)
}

/** Creates the handler of the dock's own URL protocol. */
internal class DesktopDockProtocolHandler(
  private val windowManager: Deferred<WindowManager>,
  private val defaultShipType: ShipType,
  private val protocolName: String,
) : suspend CoroutineScope.() -> FleetProtocolHandlerImpl {
  /**
   * Each call builds a new handler for the protocol name. handleOpenUrlsRequest treats a null
   * target from this handler as a refused URL.
   */
  override suspend fun invoke(scope: CoroutineScope): FleetProtocolHandlerImpl = FleetProtocolHandlerImpl(protocolName)
}

/**
 * The last stage before the event loop: it registers the handlers of the desktop's open-files and
 * open-URLs requests, sets the dock icon, and runs the event loop.
 */
internal class DesktopDockShipSetup(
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
  private val windowManager: Deferred<WindowManager>,
  private val mainThreadContinuation: MainThread.MainThreadContinuation,
  private val dockResources: DesktopDockResources,
  private val defaultShipType: ShipType,
  private val fusApi: FusApi,
  private val startupStatistics: DockStartupStatistics,
  private val defaultThemeId: String,
  private val env: Deferred<ShellEnv>,
  private val localSettings: Deferred<Map<String, String>>,
  private val keychain: Deferred<KeychainApi?>,
  private val distributionLayout: FleetDistributionLayout,
  private val anonymizedMachineIdGenerator: KFunction<String>,
  private val fileManagerDeferred: Deferred<FileManager>,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val apiModuleLayer: ModuleLayer,
  private val dockVersion: String,
  private val machineId: Deferred<String>,
  private val regionUrlMapper: suspend (String) -> String,
  private val httpProxyConfigurationProvider: suspend CoroutineScope.() -> HttpProxyConfiguration,
  private val regionSettings: RegionSettings,
  private val workspaceOnly: Boolean,
) : suspend CoroutineScope.(Deferred<FleetProtocolHandlerImpl>) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, protocolHandler: Deferred<FleetProtocolHandlerImpl>) {
    // `complete` keeps only the first value it receives. So whichever holder of this deferred
    // completes it first decides the first files to open.
    val filesToOpenDeferred = CompletableDeferred<List<String>>()
    // The handlers below and the icon both need the window manager, so setup suspends here until
    // it exists.
    val wm = windowManager.await()
    val eventHandlerRegistry = EventHandlerRegistryImpl()
    // The open-files handler receives the deferreds for the ship scope and the recent ships, not
    // their values. The handler can therefore be registered before those deferreds are completed.
    eventHandlerRegistry.register(OpenFilesRequest::class.java, DesktopDockOpenFilesHandler(
      filesToOpenDeferred, scope, localStorageCreationResult, dockMetadata, dockPaths, defaultShipType, shipScopeDeferred,
      recentShipsDeferred, wm))
    // The handler launches the URL work in the stage's scope and returns at once. The event
    // dispatch does not wait for the protocol handler or any ship work.
    eventHandlerRegistry.register(OpenUrlsRequest::class.java) { event ->
      scope.launch(block = DesktopDockOpenUrlsLauncher(localStorageCreationResult, dockMetadata, dockPaths, httpClientApi,
                                                        defaultShipType, shipScopeDeferred, recentShipsDeferred, event,
                                                        protocolHandler, wm))
      EventHandlerResult.Handled
    }
    // The icon is set before the event loop starts. The test shows the resulting icons: the dev
    // icon from sources on macOS, `dock.png` when packaged on macOS, and none on Linux or Windows.
    DesktopDockSetAppDockIcon(wm, dockResources).invoke()
    // The arguments are passed by position, so their order must match the parameter order of
    // runDesktopDockEventLoop.
    runDesktopDockEventLoop(eventHandlerRegistry, mainThreadContinuation, windowManager, fusApi, startupStatistics,
                            shipScopeDeferred, localStorageCreationResult, dockMetadata, dockPaths, defaultThemeId, env,
                            localSettings, httpClientApi, shutdown, keychain, desktopDock, distributionLayout,
                            anonymizedMachineIdGenerator, fileManagerDeferred, trustManagerDeferred, dockModuleLayersStorage,
                            apiModuleLayer, dockVersion, machineId, regionUrlMapper, httpProxyConfigurationProvider,
                            regionSettings, recentShipsDeferred, args, normalizedArgs, runMode, workspaceOnly,
                            filesToOpenDeferred, protocolHandler, defaultShipType)
  }
}
