/*
 * Turns a FusApi into a window manager and a file manager stage run on it. Each call asks
 * mainThread for a window manager built from the given FusApi and the Skiko library directory
 * taken from dockResources. It then passes a new DesktopDockFileManagerStage to use on the tracked
 * result. Apart from mainThread, which serves only that first call, every constructor value is
 * passed by name into the stage. The one renamed value is dock, which becomes desktopDock, and
 * dockResources is read for the Skiko directory and also handed over whole. Because the stage is
 * built inside invoke, calling the same setup twice creates two stages that share the same
 * deferred objects.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainApi
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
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
import fleet.util.async.async
import fleet.util.async.track
import java.nio.file.Path
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlin.reflect.KFunction

/**
 * Holds everything DesktopDockFileManagerStage needs, so window manager setup can be passed around as a
 * suspend function value. The FusApi is not a field. It arrives as an invocation argument, so this
 * object can be built before any FusApi exists. Deferred fields are forwarded without being
 * awaited, so building or invoking this never waits on them.
 */
internal class WindowManagerSetup(
  private val mainThread: MainThread,
  private val dockResources: DesktopDockResources,
  private val userHome: Path,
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
  private val dock: DesktopDock,
  private val mainThreadContinuation: MainThread.MainThreadContinuation,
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
  private val workspaceOnly: Boolean,
) : suspend (CoroutineScope, FusApi) -> Unit {
  // Kotlin first evaluates the receiver chain (windowManager, then async, then track) and only
  // then constructs the stage argument. As a result, an exception from creating or wrapping the
  // window manager propagates before any DesktopDockFileManagerStage exists. invoke returns when
  // use returns, so both its completion and any failure follow whatever use does with the stage.
  // shipScopeDeferred and recentShipsDeferred are handed on as the same CompletableDeferred
  // objects. If the stage completes them, that completion is visible to every other holder of
  // those references, including the code that built this setup.
  override suspend fun invoke(coroutineScope: CoroutineScope, fusApi: FusApi) {
    // The same fusApi goes both to the window manager and to DesktopDockFileManagerStage. The
    // window manager is wrapped with async and tracked under the label "windowManager" before use
    // runs.
    mainThread.windowManager(fusApi, dockResources.skikoLibraryDirectory)
      .async()
      .track("windowManager")
      .use(
        DesktopDockFileManagerStage(
          userHome = userHome,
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
          desktopDock = dock,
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
          workspaceOnly = workspaceOnly
        )
      )
  }
}
