/*
 * Middle link of the startup chain. It wraps trust manager creation in a lazily started Deferred,
 * tracked under "trust manager". Inside that Deferred's use block, it hands it to httpClientStep
 * together with the shell environment and the remaining inputs. Because the coroutine is lazy,
 * startup goes on to build the HTTP client without running getTrustManager. That call only runs
 * once the client's trust manager callback or another consumer awaits the Deferred.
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
import fleet.util.async.track
import fleet.util.async.use

import java.nio.file.Path

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * env arrives already started by shellEnvStep; this step forwards it without awaiting it.
 */
internal suspend fun CoroutineScope.trustManagerStep(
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
  dockModuleLayersStorage: DockModuleLayersStorage,
  apiModuleLayer: ModuleLayer,
  workspaceOnly: Boolean,
) {
  // the trust manager is only built once something awaits it
  val trustManagerProvider = async(start = CoroutineStart.LAZY) {
    getTrustManager()
  }.track("trust manager")
  trustManagerProvider.use {
    // The trust manager Deferred is inserted after distributionLayout, which is the
    // trustManagerDeferred position in httpClientStep's signature.
    httpClientStep(env, args, dockPaths, runMode, reportingEnabled, dockVersion, mainThread, dockResources, userHome, protocolName, shipScopeDeferred, recentShipsDeferred, dockMetadata, shutdown, desktopDock, mainThreadContinuation, startupStatistics, defaultThemeId, localSettings, distributionLayout, it, dockModuleLayersStorage, apiModuleLayer, workspaceOnly)
  }
}
