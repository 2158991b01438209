/*
 * Hands the dock's startup state to the main-thread continuation. mainThreadProceed first waits
 * for the window manager, then calls proceed with it, the event handler and a task that runs
 * appStartStopReport. Only mainThreadContinuation and eventHandler are used here for anything
 * other than forwarding to appStartStopReport. To add an input to the report, extend both
 * parameter lists and both positional call sites together.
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

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager

import javax.net.ssl.TrustManager

import kotlin.reflect.KFunction

/**
 * The parameter list mirrors appStartStopReport's, with one difference: windowManager sits second
 * here, but between regionSettings and recentShipsDeferred there. The call inside the task puts it
 * back in that slot. Because the arguments are positional, a misordering between the two lists is
 * caught only when the swapped parameters have different types.
 */
internal suspend fun CoroutineScope.mainThreadProceed(
  mainThreadContinuation: MainThread.MainThreadContinuation,
  windowManager: Deferred<WindowManager>,
  eventHandler: (Event<*>) -> EventHandlerResult,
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
  dock: DesktopDock,
  distributionLayout: FleetDistributionLayout,
  anonymizedMachineIdGenerator: KFunction<String>,
  fileManager: Deferred<FileManager>,
  trustManagerDeferred: Deferred<TrustManager>,
  dockModuleLayersStorage: DockModuleLayersStorage,
  apiModuleLayer: ModuleLayer,
  dockVersion: String,
  machineId: Deferred<String>,
  regionUrlMapper: suspend (String) -> String,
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
) {
  // windowManager.await() suspends before proceed is called, so proceed cannot start until the
  // window manager exists. If that Deferred fails, the exception leaves this function and proceed
  // is never invoked. The task still receives the Deferred rather than the awaited value, matching
  // appStartStopReport's signature. Nothing here runs the report itself; that happens only when
  // proceed invokes mainThreadTask.
  mainThreadContinuation.proceed(
    windowManager = windowManager.await(),
    eventHandler = eventHandler,
    mainThreadTask = {
      appStartStopReport(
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
        dock,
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
        windowManager,
        recentShipsDeferred,
        args,
        normalizedArgs,
        runMode,
        workspaceOnly,
        filesToOpenDeferred,
        protocolHandler,
        defaultShipType,
      )
    }
  )
}
