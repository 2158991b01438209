/*
 * Writes and removes the Linux desktop entry that sends URLs of the dock's own scheme to the dock
 * jar, and reports a startup failure either in a dialog or on standard error. Registration runs
 * after installation and removal runs before uninstallation, and both resolve the same entry path
 * under the user's home. RpcService keeps an atomic count of blocks in progress: the count goes up
 * before a block and down in `finally`.
 */
package fleet.dock.desktop

import fleet.dock.api.LocalStorage
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.bootstrap.UserHome
import fleet.dock.impl.RunMode
import fleet.util.logging.logger
import fleet.util.os.Os
import java.awt.GraphicsEnvironment
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JOptionPane
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

private val log = logger("fleet.dock.desktop")

/** Paths inside the distribution. */
class DesktopDockResources(appDirectory: Path) {
  val skikoLibraryDirectory: Path = appDirectory.resolve("lib")
  val osIntegrationAppIconFile: Path = appDirectory.resolve("dock.png")
}

class LocalStorageCreationResult(val localStorage: LocalStorage)

class RpcService {
  /**
   * Because the decrement sits in `finally`, the count returns to its earlier value even when the
   * block throws or is cancelled.
   */
  private val pendingTokens = AtomicInteger()

  /** Holds a pending token while [block] runs. */
  suspend fun <T> withPendingToken(block: suspend CoroutineScope.() -> T): T {
    pendingTokens.incrementAndGet()
    try {
      // `coroutineScope` returns only after every child the block launched has finished, so the
      // token stays held for all of them.
      return coroutineScope(block)
    }
    finally {
      pendingTokens.decrementAndGet()
    }
  }

  companion object {
    val mainRpcService = RpcService()
  }
}

/** The desktop's integration of the dock: the registration of its own URL protocol. */
class DesktopDock {
  // On Linux, a desktop entry in the user's applications folder handles the protocol's URLs.
  private fun protocolEntry(userHome: Path): Path = userHome.resolve(".local/share/applications/dock-url-handler.desktop")

  fun runDockPostInstallationSteps(
    postInstallation: RunMode.PostInstallation,
    dockResources: DesktopDockResources,
    userHome: Path,
    distributionLayout: FleetDistributionLayout,
    productName: String,
    ownProtocolName: String,
  ) {
    // On every other OS the method logs and returns without touching any files.
    if (!Os.isLinux) {
      log.info { "No protocol registration on ${Os.name}" }
      return
    }
    // When the platform does not report this process's command, the entry names plain `java`.
    val java = ProcessHandle.current().info().command().orElse("java")
    // `createDirectories` creates any missing folders and returns the folder, and the entry is
    // then resolved inside it.
    val entry = Files.createDirectories(protocolEntry(userHome).parent).resolve(protocolEntry(userHome).fileName)
    // `writeString` replaces any earlier entry. `%u` passes one URL to the command. With the
    // protocol `dock`, the MIME line reads `x-scheme-handler/dock;`.
    Files.writeString(entry, """
      |[Desktop Entry]
      |Type=Application
      |Name=$productName
      |Exec="$java" -jar "${distributionLayout.appDirectory().resolve("dock.jar")}" %u
      |Icon=${dockResources.osIntegrationAppIconFile}
      |NoDisplay=true
      |MimeType=x-scheme-handler/$ownProtocolName;
      |""".trimMargin())
    log.info { "Registered $ownProtocolName: URLs in $entry" }
  }

  fun runDockPreUninstallationSteps(distributionLayout: FleetDistributionLayout) {
    // The `!!` throws when the user's home is unknown.
    val entry = protocolEntry(UserHome.userHome!!)
    // A missing entry makes `deleteIfExists` return false, so nothing is logged and no error is
    // raised.
    if (Files.deleteIfExists(entry)) log.info { "Removed $entry" }
  }
}

/** Shows the startup error and returns once it is dismissed: a dialog where a display exists, standard error otherwise. */
internal fun showDockErrorAndWait(dockVersion: String, t: Throwable) {
  val message = "Dock $dockVersion failed to start: $t"
  // Standard error is used when AWT reports no display, or when the render mode property is set to
  // headless.
  if (GraphicsEnvironment.isHeadless() || System.getProperty("noria.render.mode") == "headless") {
    System.err.println(message)
    t.printStackTrace()
  }
  else {
    // The modal dialog blocks until the user dismisses it.
    JOptionPane.showMessageDialog(null, message, "Dock", JOptionPane.ERROR_MESSAGE)
  }
}
