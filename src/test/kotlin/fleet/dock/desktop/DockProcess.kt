package fleet.dock.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** The dock started as its README starts it, in a process of its own, on a temporary home. */
internal class DockProcess(
  vararg args: String,
  properties: Map<String, String> = emptyMap(),
  classpath: String = System.getProperty("java.class.path"),
  val home: Path = Files.createTempDirectory("dock-home"),
) {
  private val output = home.resolve("output.txt")
  private val process: Process = ProcessBuilder(
    listOf(ProcessHandle.current().info().command().get(), "-Duser.home=$home", "-cp", classpath) +
    properties.map { "-D${it.key}=${it.value}" } + "fleet.dock.desktop.DesktopDockMainKt" + args
  ).directory(home.toFile()).redirectErrorStream(true).redirectOutput(output.toFile()).start()

  private fun read(path: String) = home.resolve(path).let { if (Files.exists(it)) Files.readString(it) else "" }
  val log: String get() = read(".dock/logs/dock.log")
  val events: String get() = read(".dock/caches/statistics/events.log")
  val console: String get() = read("output.txt")

  fun send(line: String) = process.outputStream.run { write("$line\n".toByteArray()); flush() }

  fun awaitLog(text: String) {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
    while (text !in log) {
      check(process.isAlive && System.nanoTime() < deadline) { "'$text' never came. Log:\n$log\nConsole:\n$console" }
      Thread.sleep(50)
    }
  }

  /** Waits for the exit (after stopping the dock as Ctrl-C does, with [stop]); returns the exit code. */
  fun exitCode(stop: Boolean = false): Int {
    if (stop) process.destroy()
    check(process.waitFor(60, TimeUnit.SECONDS)) { "the dock did not exit. Log:\n$log" }
    return process.exitValue()
  }
}
