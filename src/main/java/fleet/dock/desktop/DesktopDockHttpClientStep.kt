/*
 * Final link of the startup chain. It builds an HTTP client API from a proxy configuration
 * provider, which wraps the shell environment, and from a callback that awaits the trust manager.
 * It tracks the client under the label "httpClientApi". Inside the client's use block it starts
 * MachineIdLauncher with every startup input plus that client. The shell environment and the trust
 * manager are handed on as Deferred values, not as awaited results.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.metadata.DockMetadata
import fleet.net.httpClientApi
import fleet.util.async.async
import fleet.util.async.track

import java.nio.file.Path

import javax.net.ssl.TrustManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * The trust manager arrives as trustManagerDeferred in the slot after distributionLayout, which is
 * where trustManagerStep places it; the remaining parameters are only forwarded.
 */
internal suspend fun CoroutineScope.httpClientStep(
  env: Deferred<ShellEnv>,
  args: Array<String>,
  dockPaths: Deferred<DockPaths>,
  runMode: RunMode,
  reportingEnabled: Boolean,
  dockVersion: String,
  mainThread: MainThread,
  dockResources: DesktopDockResources,
  userHome: Path,
  protocolName: String,
  shipScopeDeferred: CompletableDeferred<ShipScope>,
  recentShipsDeferred: CompletableDeferred<RecentShips>,
  dockMetadata: Deferred<DockMetadata>,
  shutdown: DockExit,
  desktopDock: DesktopDock,
  mainThreadContinuation: MainThread.MainThreadContinuation,
  startupStatistics: DockStartupStatistics,
  defaultThemeId: String,
  localSettings: Deferred<Map<String, String>>,
  distributionLayout: FleetDistributionLayout,
  trustManagerDeferred: Deferred<TrustManager>,
  dockModuleLayersStorage: DockModuleLayersStorage,
  apiModuleLayer: ModuleLayer,
  workspaceOnly: Boolean,
) {
  val httpProxyConfigurationProvider = HttpProxyConfigurationProvider(env)
  // The trust manager is supplied as a suspending lambda, not as a value. Because its coroutine
  // starts lazily, it is only awaited when the client calls this lambda.
  val httpClientApi = httpClientApi(
    httpProxyConfigurationProvider,
    { trustManagerDeferred.await() }
  ).async().track("httpClientApi")
  // MachineIdLauncher is invoked with this coroutine scope and with the tracked client as `it`, so
  // its whole run takes place inside this use block.
  httpClientApi.use {
    // Arguments are positional, and env sits after defaultThemeId here, unlike in this function's
    // own signature. Check positions when changing either signature. MachineIdLauncher receives the same
    // proxy provider the client uses.
    MachineIdLauncher(args, dockPaths, runMode, reportingEnabled, dockVersion, mainThread, dockResources, userHome, protocolName, shipScopeDeferred, recentShipsDeferred, dockMetadata, shutdown, desktopDock, mainThreadContinuation, startupStatistics, defaultThemeId, env, localSettings, distributionLayout, trustManagerDeferred, dockModuleLayersStorage, apiModuleLayer, httpProxyConfigurationProvider, workspaceOnly).invoke(this, it)
  }
}
