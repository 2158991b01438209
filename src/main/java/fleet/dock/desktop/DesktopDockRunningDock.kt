package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainApi
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.ShipDescriptor
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.impl.FleetProtocolHandlerImpl
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.net.HttpProxyConfiguration
import fleet.preferences.shipAutoUpdateEnabled
import fleet.util.logging.logger
import java.nio.file.Files
import java.nio.file.Path
import javax.net.ssl.TrustManager
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KFunction
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.job
import noria.windowManagement.api.Event
import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.OpenFilesRequest
import noria.windowManagement.extensions.OpenUrlsRequest
import noria.windowManagement.extensions.files

private val log = logger("fleet.dock.desktop")

/** The context ships run in: a supervisor, so that one ship's failure leaves the others; closed with the resource. */
internal fun supervisorShipApiResource(
  shipScopeDeferred: CompletableDeferred<ShipScope>,
  localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  dockMetadata: Deferred<DockMetadata>,
  dockPaths: Deferred<DockPaths>,
): suspend CoroutineScope.(suspend CoroutineScope.(CoroutineContext) -> Unit) -> Unit = { consume ->
  val supervisor = SupervisorJob(coroutineContext.job)
  try {
    consume(supervisor + CoroutineName("supervisorShipApi"))
  }
  finally {
    supervisor.cancel()
  }
}

/** The ids of the plugins the user trusts, as local storage keeps them. */
internal fun trustedPluginsStateResource(localStorageCreationResult: Deferred<LocalStorageCreationResult>):
  suspend CoroutineScope.(suspend CoroutineScope.(Set<String>) -> Unit) -> Unit = { consume ->
  consume(localStorageCreationResult.await().localStorage["trustedPlugins"].orEmpty().split(',').filter { it.isNotBlank() }.toSet())
}

/**
 * The running dock: hands on the ship scope and the recent ships, opens the first files (the first
 * open-files request, else the paths among the arguments) and what the URLs among the arguments
 * name, and in the default run mode runs until it is stopped.
 */
internal suspend fun trustedPluginsStateBody(
  localStorageCreationResult: Deferred<LocalStorageCreationResult>, defaultThemeId: String, env: Deferred<ShellEnv>,
  dockPaths: Deferred<DockPaths>, localSettings: Deferred<Map<String, String>>, httpClientApi: Deferred<HttpClientApi>,
  shutdown: DockExit, keychain: Deferred<KeychainApi?>, supervisorShipApiContext: Deferred<CoroutineContext>,
  desktopDock: DesktopDock, distributionLayout: FleetDistributionLayout, anonymizedMachineIdGenerator: KFunction<String>,
  fileManager: Deferred<FileManager>, trustManagerDeferred: Deferred<TrustManager>, dockModuleLayersStorage: DockModuleLayersStorage,
  dockMetadata: Deferred<DockMetadata>, apiModuleLayer: ModuleLayer, dockVersion: String, machineId: Deferred<String>,
  regionUrlMapper: suspend (mappable: String) -> String, httpProxyConfigurationProvider: suspend CoroutineScope.() -> HttpProxyConfiguration,
  regionSettings: RegionSettings, windowManager: Deferred<WindowManager>, shipScopeDeferred: CompletableDeferred<ShipScope>,
  recentShipsDeferred: CompletableDeferred<RecentShips>, args: Array<String>, normalizedArgs: Deferred<Array<String>>,
  runMode: RunMode, workspaceOnly: Boolean, filesToOpenDeferred: CompletableDeferred<List<String>>,
  protocolHandler: Deferred<FleetProtocolHandlerImpl>, defaultShipType: ShipType,
) {
  val localStorage = localStorageCreationResult.await().localStorage
  val shipScope = ShipScope(CoroutineScope(supervisorShipApiContext.await()))
  val recentShips = RecentShips(localStorage)
  shipScopeDeferred.complete(shipScope)
  recentShipsDeferred.complete(recentShips)
  // Unless the desktop's first open-files request came first, the paths in the arguments are the first files.
  val (urls, paths) = normalizedArgs.await().partition(::isUrl)
  filesToOpenDeferred.complete(paths)
  val defaultShipDescriptor = getDefaultShipDescriptor(localStorage, dockMetadata.await().apiVersion, dockPaths.await(), shipAutoUpdateEnabled)
  handleOpenFilesRequest(defaultShipType, shipScope, recentShips, Event(OpenFilesRequest(filesToOpenDeferred.await())),
                         defaultShipDescriptor, windowManager.await())
  handleOpenUrlsRequest(defaultShipType, shipScope, recentShips, httpClientApi.await(), Event(OpenUrlsRequest(urls)),
                        defaultShipDescriptor, protocolHandler, windowManager.await())
  log.info { "Dock $dockVersion is running" }
  if (runMode is RunMode.Default) awaitCancellation()
}

/** Opens each file in a ship of the default type: a recent one whose workspace holds the file, else a new one. */
internal fun handleOpenFilesRequest(defaultShipType: ShipType, shipScope: ShipScope, recentShips: RecentShips,
                                    event: Event<OpenFilesRequest>, defaultShipDescriptor: ShipDescriptor, wm: WindowManager) {
  for (file in event.files) openInShip(Path.of(file), defaultShipType, recentShips, defaultShipDescriptor)
}

/** Opens what URLs of the dock's own protocol name; refuses any other URL. */
internal suspend fun handleOpenUrlsRequest(defaultShipType: ShipType, shipScope: ShipScope, recentShips: RecentShips,
                                           client: HttpClientApi, event: Event<OpenUrlsRequest>, defaultShipDescriptor: ShipDescriptor,
                                           protocolHandler: Deferred<FleetProtocolHandlerImpl>, wm: WindowManager) {
  val handler = protocolHandler.await()
  for (url in event.data.urls) {
    val target = handler.target(url)
    if (target == null) log.info { "Refused $url: not a ${handler.protocolName}: URL" }
    else openInShip(target, defaultShipType, recentShips, defaultShipDescriptor)
  }
}

private fun openInShip(path: Path, shipType: ShipType, recentShips: RecentShips, descriptor: ShipDescriptor) {
  val file = path.toAbsolutePath().normalize()
  val recent = recentShips.ships.firstOrNull { it.type == shipType && file.startsWith(it.workspace) }
  val ship = recent ?: RecentShips.Ship(shipType, if (Files.isDirectory(file)) file else file.parent ?: file)
  recentShips.remember(ship)
  log.info { "Opened $file in ${if (recent != null) "recent" else "new"} ${shipType.id} ship ${descriptor.version} of ${ship.workspace}" }
}
