/*
 * Forwards the desktop dock's startup state into lifecycle reporting. appStartStopReport packs
 * thirty-one of its inputs into a SupervisorShipApiLambda and passes that lambda to
 * DockLifecycleReports.reportAppStartStop. The call also takes fusApi, startupStatistics and the
 * fixed LifecycleReports.AppType.Desktop tag. Nothing is computed locally: every value reaches the
 * reporting call exactly as the caller supplied it. The function finishes when reportAppStartStop
 * returns.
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
import fleet.dock.connectors.LifecycleReports
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.impl.DockLifecycleReports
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

import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager

import javax.net.ssl.TrustManager

import kotlin.reflect.KFunction

/**
 * reportAppStartStop uses only fusApi and startupStatistics directly; every other parameter goes
 * untouched into the lambda. The app type is fixed to Desktop here rather than taken as a
 * parameter, so this function cannot report any other app type. The CoroutineScope receiver is not
 * used by the body, which launches nothing itself; it only requires callers to invoke this from
 * within a scope, as the task in mainThreadProceed does. A null keychain result passes through
 * unchecked.
 */
internal suspend fun CoroutineScope.appStartStopReport(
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
  windowManager: Deferred<WindowManager>,
  recentShipsDeferred: CompletableDeferred<RecentShips>,
  args: Array<String>,
  normalizedArgs: Deferred<Array<String>>,
  runMode: RunMode,
  workspaceOnly: Boolean,
  filesToOpenDeferred: CompletableDeferred<List<String>>,
  protocolHandler: Deferred<FleetProtocolHandlerImpl>,
  defaultShipType: ShipType
) {
  // Arguments reach SupervisorShipApiLambda by position, in the same order as this function's
  // parameters. Several share a type (defaultThemeId and dockVersion are both String;
  // shipScopeDeferred, recentShipsDeferred and filesToOpenDeferred are all CompletableDeferred),
  // so swapping two still compiles but feeds the wrong value. The Deferred arguments are passed on
  // unawaited, so nothing here waits for them.
  DockLifecycleReports.reportAppStartStop(fusApi, LifecycleReports.AppType.Desktop, startupStatistics, SupervisorShipApiLambda(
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
  ))
}
