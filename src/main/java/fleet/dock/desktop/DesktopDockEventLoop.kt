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

import javax.net.ssl.TrustManager

import kotlin.reflect.KFunction

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext

import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.EventHandlerRegistryImpl

// Runs the main thread with the event handler registry as the coroutine context,
// dispatching every event to the registered handlers.
suspend fun runDesktopDockEventLoop(
  eventHandlerRegistry: EventHandlerRegistryImpl,
  mainThreadContinuation: MainThread.MainThreadContinuation,
  windowManager: Deferred<WindowManager>,
  fusApi: FusApi,
  startupStatistics: DockStartupStatistics,
  shipScopeDeferred: CompletableDeferred<ShipScope>,
  localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  dockMetadata: Deferred<DockMetadata>,
  dockPaths: Deferred<DockPaths>,
  defaultThemeId: String,
  env: Deferred<ShellEnv>,
  localSettings: Deferred<Map<String, String>>,
  httpClientApi: Deferred<HttpClientApi>,
  shutdown: DockExit,
  keychain: Deferred<KeychainApi?>,
  desktopDock: DesktopDock,
  distributionLayout: FleetDistributionLayout,
  anonymizedMachineIdGenerator: KFunction<String>,
  fileManager: Deferred<FileManager>,
  trustManagerDeferred: Deferred<TrustManager>,
  dockModuleLayersStorage: DockModuleLayersStorage,
  apiModuleLayer: ModuleLayer,
  dockVersion: String,
  machineId: Deferred<String>,
  regionUrlMapper: suspend (channel: String) -> String,
  httpProxyConfigurationProvider: suspend CoroutineScope.() -> HttpProxyConfiguration,
  regionSettings: RegionSettings,
  recentShipsDeferred: CompletableDeferred<RecentShips>,
  args: Array<String>,
  normalizedArgs: Deferred<Array<String>>,
  runMode: RunMode,
  workspaceOnly: Boolean,
  filesToOpenDeferred: CompletableDeferred<List<String>>,
  protocolHandler: Deferred<FleetProtocolHandlerImpl>,
  defaultShipType: ShipType
): Unit = withContext(eventHandlerRegistry) {
  // Because the registry is installed as the coroutine context, mainThreadProceed and every coroutine
  // it starts without replacing that element can read the registry from coroutineContext. This
  // call returns only once mainThreadProceed and the children started in this scope have finished. The
  // arguments are positional around the named eventHandler, which Kotlin accepts only while
  // that name stays in its own third slot. The order must therefore match mainThreadProceed's
  // declaration exactly. Several neighbours share a type, such as defaultThemeId and dockVersion
  // (both String) or the two CompletableDeferred values, so a swap would still compile but pass
  // the wrong value.
  mainThreadProceed(
    mainThreadContinuation,
    windowManager,
    eventHandler = { eventHandlerRegistry.runHandlers(it) },
    fusApi,
    startupStatistics,
    shipScopeDeferred,
    localStorageCreationResult,
    dockMetadata,
    dockPaths,
    defaultThemeId,
    env,
    localSettings,
    httpClientApi,
    shutdown,
    keychain,
    desktopDock,
    distributionLayout,
    anonymizedMachineIdGenerator,
    fileManager,
    trustManagerDeferred,
    dockModuleLayersStorage,
    apiModuleLayer,
    dockVersion,
    machineId,
    regionUrlMapper,
    httpProxyConfigurationProvider,
    regionSettings,
    recentShipsDeferred,
    args,
    normalizedArgs,
    runMode,
    workspaceOnly,
    filesToOpenDeferred,
    protocolHandler,
    defaultShipType
  )
}
