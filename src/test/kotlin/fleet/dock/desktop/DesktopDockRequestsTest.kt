/*
 * Starts a dock process, sends it commands, and reads its log to check how files and URLs are
 * routed to ships. It also checks which dock icon is chosen for each OS, both with and without a
 * sources folder.
 */
package fleet.dock.desktop

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import noria.windowManagement.api.WindowManager

class DesktopDockRequestsTest {
  @Test
  fun `open-files requests open in the recent ship that holds the file, of the configured ship type`() {
    // The argument `ws/a.txt` opens first, in a new remote ship whose workspace is `ws`, because a
    // file's workspace is its parent folder.
    val dock = DockProcess("ws/a.txt", properties = mapOf("fleet.default.ship.type" to "remote"))
    dock.awaitLog("Dock 1.0.0 is running")
    dock.send("open-files")
    // `ws/sub/b.txt` starts with the recent workspace `ws`, so it reuses that ship. `other/c.txt`
    // matches no recent workspace, so a new ship is created for `other`.
    dock.send("open-files ${dock.home.resolve("ws/sub/b.txt")} other/c.txt")
    dock.awaitLog("Opened ${dock.home.resolve("other/c.txt")} in new remote ship 1 of ${dock.home.resolve("other")}")
    assertTrue("Opened ${dock.home.resolve("ws/sub/b.txt")} in recent remote ship 1 of ${dock.home.resolve("ws")}" in dock.log, dock.log)
    // The three openings are `a.txt`, `b.txt` and `c.txt`.
    assertEquals(3, Regex("Opened ").findAll(dock.log).count(), dock.log)
    dock.exitCode(stop = true)
  }

  @Test
  fun `open-urls requests and URL arguments open what a dock URL names and refuse other URLs`() {
    val dock = DockProcess("dock:///tmp/dock-start/a.txt", "mailto:a@b")
    dock.awaitLog("Dock 1.0.0 is running")
    assertTrue("Opened /tmp/dock-start/a.txt in new local ship 1 of /tmp/dock-start" in dock.log, dock.log)
    // The `mailto` scheme has two or more letters, so isUrl treats the argument as a URL and it is
    // refused. It is never made into a path under the home folder.
    assertTrue("Refused mailto:a@b: not a dock: URL" in dock.log && "${dock.home}/mailto" !in dock.log, dock.log)
    dock.send("open-urls https://example.com/x dock:///tmp/dock-url/c.txt")
    dock.awaitLog("Opened /tmp/dock-url/c.txt in new local ship 1 of /tmp/dock-url")
    assertTrue("Refused https://example.com/x: not a dock: URL" in dock.log, dock.log)
    dock.exitCode(stop = true)
  }

  @Test
  fun `the dock icon is the dev icon from sources except on Linux, and the app icon when packaged on macOS`() {
    val osName = System.getProperty("os.name")
    val resources = DesktopDockResources(java.nio.file.Path.of("/opt/dock"))
    fun icon(os: String, sources: String?): String? {
      // The icon choice reads `os.name` and `dock.sources`, so each case sets both before it
      // builds a headless window manager.
      System.setProperty("os.name", os)
      if (sources == null) System.clearProperty("dock.sources") else System.setProperty("dock.sources", sources)
      return WindowManager(headless = true).also { DesktopDockSetAppDockIcon(it, resources).invoke() }.dockIconPath
    }
    try {
      assertEquals("/src/dock/dock-dev-icon.png", icon("Mac OS X", "/src/dock"))
      assertEquals(null, icon("Linux", "/src/dock"))
      assertEquals("/opt/dock/dock.png", icon("Mac OS X", null))
      assertEquals(null, icon("Windows 11", null))
    }
    finally {
      // System properties are shared by the whole JVM, so the original OS name is restored and the
      // sources property is cleared even when an assertion fails.
      System.setProperty("os.name", osName)
      System.clearProperty("dock.sources")
    }
  }
}
