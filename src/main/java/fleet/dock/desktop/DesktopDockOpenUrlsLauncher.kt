/*
 * Wraps one open-URLs event as a suspend block with a CoroutineScope receiver, so a caller can
 * launch it. When run, it waits for each required deferred in turn and then hands the event to
 * handleOpenUrlsRequest with a freshly built default ship descriptor.
 */
package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.impl.FleetProtocolHandlerImpl
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.preferences.shipAutoUpdateEnabled
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import noria.windowManagement.api.Event
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.OpenUrlsRequest

internal class DesktopDockOpenUrlsLauncher(
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val dockMetadata: Deferred<DockMetadata>,
  private val dockPaths: Deferred<DockPaths>,
  private val httpClientApi: Deferred<HttpClientApi>,
  private val defaultShipType: ShipType,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val event: Event<OpenUrlsRequest>,
  private val protocolHandler: Deferred<FleetProtocolHandlerImpl>,
  private val wm: WindowManager,
) : suspend CoroutineScope.() -> Unit {
  /**
   * The scope receiver is not used. Each await suspends until its deferred completes, and one that
   * completed exceptionally throws here, ending the block before the request is handled.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    val localStorage = localStorageCreationResult.await().localStorage
    val apiVersion = dockMetadata.await().apiVersion
    // shipAutoUpdateEnabled is read when the block runs, not when it is built.
    val defaultShipDescriptor = getDefaultShipDescriptor(localStorage,
                                                         apiVersion,
                                                         dockPaths.await(),
                                                         shipAutoUpdateEnabled)
    val client = httpClientApi.await()
    // protocolHandler is passed still as a Deferred, so this block does not wait for it.
    handleOpenUrlsRequest(
      defaultShipType,
      shipScopeDeferred.await(),
      recentShipsDeferred.await(),
      client,
      event,
      defaultShipDescriptor,
      protocolHandler,
      wm
    )
  }
}
