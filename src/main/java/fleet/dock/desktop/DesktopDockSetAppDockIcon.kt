/*
 * Invoking it sets the dock icon path: the development icon when running from sources on any OS
 * except Linux, otherwise the bundled app icon on macOS only.
 */
package fleet.dock.desktop

import fleet.preferences.FleetFromSourcesPaths
import fleet.util.os.Os
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.setDockIconPath

internal class DesktopDockSetAppDockIcon(
  private val windowManager: WindowManager,
  private val dockResources: DesktopDockResources,
) : () -> Unit {
  override fun invoke() {
    if (FleetFromSourcesPaths.isRunningFromSources && !Os.isLinux) {
      setDockIconPath(windowManager, FleetFromSourcesPaths.dockAppDevIconFile.toString())
    }
    else if (!FleetFromSourcesPaths.isRunningFromSources && Os.isMac) {
      // Packaged runs on Windows or Linux match neither branch, so no path is set.
      setDockIconPath(windowManager, dockResources.osIntegrationAppIconFile.toString())
    }
  }
}
