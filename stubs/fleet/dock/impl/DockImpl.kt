// Stand-in for the dock's implementation module (fleet.dock.impl): run modes, logging, shutdown,
// the shell environment, the protocol handler and usage statistics kept locally.
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.connectors.LifecycleReports
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.util.logging.KLogger
import fleet.util.logging.logger
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.ConsoleHandler
import java.util.logging.FileHandler
import java.util.logging.Formatter
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.concurrent.thread
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

sealed class RunMode {
  object PostInstallation : RunMode()
  object PreUninstallation : RunMode()
  object GenerateAppCdsClassList : RunMode()
  object Default : RunMode()

  companion object {
    fun parseFrom(args: Array<String>): RunMode = when {
      "--postInstallation" in args -> PostInstallation
      "--preUninstallation" in args -> PreUninstallation
      "--generateAppCdsClassList" in args -> GenerateAppCdsClassList
      else -> Default
    }
  }
}

/** The user's shell environment. */
class ShellEnv(val environment: Map<String, String>) {
  /** The proxy variables (http_proxy, https_proxy, no_proxy, in either case), or null when none is set. */
  val proxy: Map<String, String>?
    get() = environment.filterKeys { it.lowercase() in setOf("http_proxy", "https_proxy", "no_proxy") }.takeIf { it.isNotEmpty() }
}

private fun dockHome(userHome: Path): Path = userHome.resolve(".dock")

fun getLogsDirectoryPath(userHome: Path): Path = dockHome(userHome).resolve("logs")

fun getConfigDirectoryPath(userHome: Path): Path = dockHome(userHome).resolve("config")

/** Logs through java.util.logging to `<logs>/<name>.log` and the console. */
fun <T> withLogging(configDirectoryPath: Path, logsDirectoryPath: Path, name: String, block: (KLogger) -> T): T {
  Files.createDirectories(configDirectoryPath)
  Files.createDirectories(logsDirectoryPath)
  val formatter = object : Formatter() {
    override fun format(record: LogRecord): String =
      "${record.instant} ${record.level} [${record.loggerName}] ${formatMessage(record)}\n" +
      (record.thrown?.stackTraceToString() ?: "")
  }
  val root = Logger.getLogger("")
  root.handlers.forEach(root::removeHandler)
  for (handler in listOf(FileHandler(logsDirectoryPath.resolve("$name.log").toString(), true), ConsoleHandler())) {
    handler.encoding = "UTF-8"
    handler.formatter = formatter
    root.addHandler(handler)
  }
  return block(logger(name))
}

/** Stand-in for the coroutine debug probes: dumps every thread's stack. */
class FleetDebugProbes {
  fun dump(directory: Path): Path = Files.writeString(
    Files.createDirectories(directory).resolve("threads-${System.currentTimeMillis()}.txt"),
    Thread.getAllStackTraces().entries.joinToString("\n") { (t, stack) -> "\"${t.name}\"\n" + stack.joinToString("") { "\tat $it\n" } })
}

/**
 * Runs [body]; on Ctrl-C or SIGTERM the body is cancelled and the JVM waits for it up to [timeoutMillis],
 * then dumps what still runs into the logs directory.
 */
suspend fun blockShutdown(timeoutMillis: Long, logsDirectoryPath: Path, debugProbes: FleetDebugProbes,
                          body: suspend CoroutineScope.() -> Int): Int = coroutineScope {
  val job = async(block = body)
  val stopping = AtomicBoolean()
  val hook = thread(start = false, name = "dock shutdown") {
    stopping.set(true)
    job.cancel(CancellationException("shutdown"))
    runBlocking { withTimeoutOrNull(timeoutMillis) { job.join() } } ?: debugProbes.dump(logsDirectoryPath)
  }
  Runtime.getRuntime().addShutdownHook(hook)
  try {
    job.await()
  }
  catch (e: CancellationException) {
    if (!stopping.get()) throw e
    0
  }
  finally {
    if (!stopping.get()) Runtime.getRuntime().removeShutdownHook(hook)
  }
}

/** Runs the dock, handing it its [DockExit]; the exit code is 0 once the dock has ended by itself. */
suspend fun withDockExit(name: String, block: suspend CoroutineScope.(DockExit) -> Unit): Int {
  coroutineScope { block(DockExit(name)) }
  logger("dock").info { "$name: done" }
  return 0
}

/** The handler of the dock's own URL protocol: `<protocol>:///path` names a path to open. */
class FleetProtocolHandlerImpl(val protocolName: String) {
  fun target(url: String): Path? {
    val uri = runCatching { URI(url) }.getOrNull() ?: return null
    return if (uri.scheme == protocolName && !uri.path.isNullOrEmpty()) Path.of(uri.path) else null
  }
}

class ReportingRestrictions(val reportingEnabled: Boolean) : AbstractCoroutineContextElement(ReportingRestrictions) {
  companion object Key : CoroutineContext.Key<ReportingRestrictions>
}

/** Runs [block] with reporting on or off; with it off, no usage statistics event is recorded. */
suspend fun withReportingRestrictions(reportingEnabled: Boolean, block: suspend CoroutineScope.() -> Unit) =
  withContext(ReportingRestrictions(reportingEnabled), block)

/**
 * Stand-in for the usage statistics service (a server): events are kept in `<caches>/statistics/events.log`
 * instead of being uploaded.
 */
suspend fun withMainFus(cachesPath: Path, httpClientApi: HttpClientApi, regionUrlMapper: suspend (String) -> String,
                        dockVersion: String, anonymizedMachineIdGenerator: () -> String,
                        block: suspend CoroutineScope.(FusApi) -> Unit) {
  val enabled = coroutineContext[ReportingRestrictions]?.reportingEnabled ?: true
  val file = cachesPath.resolve("statistics").resolve("events.log")
  val machineId = anonymizedMachineIdGenerator()
  val fusApi = FusApi { event, data ->
    if (enabled) synchronized(file) {
      Files.createDirectories(file.parent)
      val line = "${Instant.now()}\t$event\tversion=$dockVersion\tmachine=$machineId" + data.entries.joinToString("") { "\t${it.key}=${it.value}" }
      Files.writeString(file, line + "\n", CREATE, APPEND)
    }
  }
  coroutineScope { block(fusApi) }
}

object DockLifecycleReports {
  /** Records the app's start, runs [block], and records its stop however the block ends. */
  suspend fun reportAppStartStop(fusApi: FusApi, appType: LifecycleReports.AppType, startupStatistics: DockStartupStatistics,
                                 block: suspend CoroutineScope.() -> Unit) {
    val startMs = System.currentTimeMillis()
    fusApi.record("app.start", mapOf("appType" to appType, "startupMs" to startMs - startupStatistics.jvmStartTimeMs))
    try {
      coroutineScope(block)
    }
    finally {
      fusApi.record("app.stop", mapOf("appType" to appType, "uptimeMs" to System.currentTimeMillis() - startMs))
    }
  }
}
