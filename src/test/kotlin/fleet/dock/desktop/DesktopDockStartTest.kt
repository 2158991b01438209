/*
 * Starts the dock in its own process on a fresh temporary home and checks each run mode through
 * its log, usage-events file and console: the default start, workspace-only, the install and
 * uninstall hooks, AppCDS class-list generation and a failing start.
 */
package fleet.dock.desktop

import java.nio.file.Files
import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DesktopDockStartTest {
  @Test
  fun `the default start runs the whole chain, opens its path and records start and stop`() {
    // The relative path resolves against the home, which is the process's working folder, and its
    // parent folder becomes the workspace.
    val dock = DockProcess("ws/a.txt")
    dock.awaitLog("Dock 1.0.0 is running")
    val log = dock.log
    listOf("Dock 1.0.0 take off", "Java Runtime: ", "OS: ", "BOOTSTRAP: ").forEach { assertTrue(it in log, log) }
    assertTrue("Opened ${dock.home.resolve("ws/a.txt")} in new local ship 1 of ${dock.home.resolve("ws")}" in log, log)
    assertTrue(Files.isDirectory(dock.home.resolve(".dock/keychain")), "keychain")
    // Event lines are tab-separated, so the surrounding tabs match the event name exactly.
    assertTrue("\tapp.start\t" in dock.events, dock.events)
    // Stopping the dock as Ctrl-C does must still record app.stop before it exits.
    dock.exitCode(stop = true)
    assertTrue("\tapp.stop\t" in dock.events, dock.events)
  }

  @Test
  fun `--workspaceOnly starts the dock with no event loop`() {
    val dock = DockProcess("--workspaceOnly")
    // The line is sent before startup so that it waits on stdin; the pause gives any event loop
    // time to act on it.
    dock.send("open-files x.txt")
    dock.awaitLog("Dock 1.0.0 is running")
    Thread.sleep(1000)
    assertFalse("Opened" in dock.log, dock.log)
    dock.exitCode(stop = true)
  }

  @Test
  fun `post-installation registers the protocol with reporting off, pre-uninstallation removes it`() {
    val install = DockProcess("--postInstallation")
    assertEquals(0, install.exitCode(), install.console)
    val entry = install.home.resolve(".local/share/applications/dock-url-handler.desktop")
    assertTrue("MimeType=x-scheme-handler/dock;" in Files.readString(entry), entry.toString())
    // There are no events because this mode runs with reporting off.
    assertEquals("", install.events)
    assertFalse(Files.exists(install.home.resolve(".dock/keychain")), "keychain")

    val uninstall = DockProcess("--preUninstallation", home = install.home)
    assertEquals(0, uninstall.exitCode(), uninstall.console)
    assertFalse(Files.exists(entry), entry.toString())
    assertEquals("", uninstall.events)
  }

  @Test
  fun `the AppCDS class-list mode starts and exits, reporting unless in test mode or schema generation`() {
    val dock = DockProcess("--generateAppCdsClassList")
    assertEquals(0, dock.exitCode(), dock.console)
    assertTrue("\tapp.start\t" in dock.events, dock.events)
    // Either property silences reporting on its own.
    for (property in listOf("dock.test.mode", "dock.tracing.schemaGeneration")) {
      val quiet = DockProcess("--generateAppCdsClassList", properties = mapOf(property to "true"))
      assertEquals(0, quiet.exitCode(), quiet.console)
      assertEquals("", quiet.events, property)
    }
  }

  @Test
  fun `a startup failure shows the error and exits 127`() {
    // A distribution whose data file does not name the dock's api version.
    val distribution = Files.createTempDirectory("dock-distribution")
    val classes = Path.of("target/classes").toAbsolutePath()
    Files.writeString(distribution.resolve("dock.properties"), "name=Dock\nversion=1.0.0\nprotocol=dock\ntheme=light\n")
    // Files.walk lists each folder before its contents, and the first path relativizes to empty,
    // so the copy recreates the tree under classes.
    Files.walk(classes).use { paths -> paths.forEach { Files.copy(it, distribution.resolve("classes").resolve(classes.relativize(it).toString())) } }
    // Swaps the target/classes entry for the copy, so the dock loads its classes from inside the
    // distribution written above.
    val classpath = System.getProperty("java.class.path").split(File.pathSeparator)
      .joinToString(File.pathSeparator) { if (Path.of(it).toAbsolutePath() == classes) "$distribution/classes" else it }
    val dock = DockProcess(classpath = classpath)
    assertEquals(127, dock.exitCode())
    // The console holds stdout and stderr merged.
    assertTrue("Dock 1.0.0 failed to start: java.lang.IllegalStateException: The distribution's data file names no apiVersion" in dock.console, dock.console)
  }
}
