/*
 * Routes open-files events from the window manager. The first event's file list completes a
 * deferred. Each later event launches a coroutine that waits for local storage, dock metadata,
 * paths, ship scope and recent ships, then passes the event to handleOpenFilesRequest. The handler
 * itself never suspends, so it can run directly as an event callback.
 */
package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.metadata.DockMetadata
import fleet.preferences.shipAutoUpdateEnabled
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.OpenFilesRequest
import noria.windowManagement.extensions.files

internal class DesktopDockOpenFilesHandler(
  private val filesToOpenDeferred: CompletableDeferred<List<String>>,
  private val scope: CoroutineScope,
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val dockMetadata: Deferred<DockMetadata>,
  private val dockPaths: Deferred<DockPaths>,
  private val defaultShipType: ShipType,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val wm: WindowManager,
) : (Event<OpenFilesRequest>) -> EventHandlerResult {
  override fun invoke(event: Event<OpenFilesRequest>): EventHandlerResult {
    // Once the initial file list has been delivered, later requests are handled on their own
    if (filesToOpenDeferred.isCompleted) {
      // Work runs in the supplied scope so invoke can return before any of the deferreds complete;
      // if one of them failed, await rethrows inside this coroutine rather than in the event
      // callback.
      scope.launch {
        val localStorage = localStorageCreationResult.await().localStorage
        val apiVersion = dockMetadata.await().apiVersion
        // shipAutoUpdateEnabled is read per request, so a preference change applies to later requests.
        val defaultShipDescriptor = getDefaultShipDescriptor(localStorage,
                                                             apiVersion,
                                                             dockPaths.await(),
                                                             shipAutoUpdateEnabled)
        handleOpenFilesRequest(defaultShipType, shipScopeDeferred.await(), recentShipsDeferred.await(), event, defaultShipDescriptor, wm)
      }
    }
    else {
      // Only the files are kept from this first event; the event itself is not passed to
      // handleOpenFilesRequest.
      filesToOpenDeferred.complete(event.files)
    }
    return EventHandlerResult.Handled
  }
}
