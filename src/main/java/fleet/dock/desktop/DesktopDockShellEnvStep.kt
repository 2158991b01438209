/*
 * First link of a three-step startup chain: shellEnvStep calls trustManagerStep, which calls
 * httpClientStep. It starts building the shell environment from the distribution layout and tracks
 * that work under "shellEnv". Inside its use block it calls trustManagerStep. Each link adds one
 * deferred resource and forwards all other inputs untouched.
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
import fleet.dock.metadata.DockMetadata
import fleet.util.async.track
import fleet.util.async.use

import java.nio.file.Path

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.shellEnvStep(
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
  // This uses the default coroutine start, so building the environment begins at once. It runs
  // concurrently with the later steps and does not wait for anyone to await it.
  val env = async {
    createShellEnv(distributionLayout = distributionLayout)
  }.track("shellEnv")
  env.use {
    // The env Deferred moves to the first parameter position here, which matches
    // trustManagerStep's signature.
    trustManagerStep(it, args, dockPaths, runMode, reportingEnabled, dockVersion, mainThread, dockResources, userHome, protocolName, shipScopeDeferred, recentShipsDeferred, dockMetadata, shutdown, desktopDock, mainThreadContinuation, startupStatistics, defaultThemeId, localSettings, distributionLayout, dockModuleLayersStorage, apiModuleLayer, workspaceOnly)
  }
}
