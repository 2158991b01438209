package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainApi
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.bootstrap.UserHome
import fleet.dock.connectors.DockPathKeys
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.impl.getConfigDirectoryPath
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.util.Properties
import java.util.UUID
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal fun dockMetadataBlock(distributionLayout: FleetDistributionLayout): suspend CoroutineScope.() -> DockMetadata = {
  DockMetadata(readDistributionData(distributionLayout).getProperty("apiVersion") ?: error("The distribution's data file names no apiVersion"))
}

/** The dock's folders; they lie beside its logs folder, in the dock's folder under the user's home. */
internal fun dockPathsBlock(distributionLayout: FleetDistributionLayout, dockVersion: String, logsDirectoryPath: Path,
                            productName: String): suspend CoroutineScope.() -> DockPaths = {
  val dockHome = logsDirectoryPath.parent
  DockPaths(listOf(DockPathKeys.cachesPath, DockPathKeys.configPath, DockPathKeys.localStoragePath, DockPathKeys.keychainPath,
                   DockPathKeys.shipsPath).associateWith { dockHome.resolve(it) })
}

/** `settings.properties` in the config folder; empty when there is none. */
internal fun localSettingsBlock(dockPaths: Deferred<DockPaths>): suspend CoroutineScope.() -> Map<String, String> = {
  val file = dockPaths.await().getPath(DockPathKeys.configPath)!!.resolve("settings.properties")
  if (Files.exists(file)) Properties().apply { Files.newBufferedReader(file).use(::load) }.let { p -> p.stringPropertyNames().associateWith { p.getProperty(it) } }
  else emptyMap()
}

internal fun localSettingsBody(
  distributionLayout: FleetDistributionLayout,
  args: Array<String>,
  dockPaths: Deferred<DockPaths>,
  runMode: RunMode,
  reportingEnabled: Boolean,
  dockVersion: String,
  mainThread: MainThread,
  dockResources: DesktopDockResources,
  userHome: Path,
  protocolName: String,
  shipScopeDeferred: CompletableDeferred<ShipScope>,
  recentShipsDeferred: CompletableDeferred<RecentShips>,
  dockMetadata: Deferred<DockMetadata>,
  shutdown: DockExit,
  desktopDock: DesktopDock,
  mainThreadContinuation: MainThread.MainThreadContinuation,
  startupStatistics: DockStartupStatistics,
  defaultThemeId: String,
  dockModuleLayersStorage: DockModuleLayersStorage,
  apiModuleLayer: ModuleLayer,
  workspaceOnly: Boolean,
): suspend CoroutineScope.(Deferred<Map<String, String>>) -> Unit = { localSettings ->
  shellEnvStep(args, dockPaths, runMode, reportingEnabled, dockVersion, mainThread, dockResources, userHome, protocolName,
               shipScopeDeferred, recentShipsDeferred, dockMetadata, shutdown, desktopDock, mainThreadContinuation,
               startupStatistics, defaultThemeId, localSettings, distributionLayout, dockModuleLayersStorage, apiModuleLayer,
               workspaceOnly)
}

/** The environment of the shell the dock was started from. */
internal fun createShellEnv(distributionLayout: FleetDistributionLayout): ShellEnv = ShellEnv(System.getenv())

internal fun getTrustManager(): TrustManager =
  TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
    .trustManagers.first { it is X509TrustManager }

/** This machine's id: made once, then kept in the dock's config folder. */
internal class MachineIdReader : suspend CoroutineScope.() -> String {
  override suspend fun invoke(scope: CoroutineScope): String {
    val file = getConfigDirectoryPath(UserHome.userHome!!).resolve("machine-id")
    if (!Files.exists(file)) Files.writeString(Files.createDirectories(file.parent).resolve(file.fileName), UUID.randomUUID().toString())
    return Files.readString(file).trim()
  }
}

/** The paths to open among the program's arguments, made absolute, and its URLs as they are; the launcher's own `--` flags are left out. */
internal class ProgramArgsReader(private val args: Array<String>) : suspend CoroutineScope.() -> Array<String> {
  override suspend fun invoke(scope: CoroutineScope): Array<String> =
    args.filterNot { it.startsWith("--") }.map { if (isUrl(it)) it else Path.of(it).toAbsolutePath().normalize().toString() }.toTypedArray()
}

/** An argument with a scheme of two letters or more is a URL (a drive letter's colon is a path's). */
internal fun isUrl(arg: String): Boolean = Regex("[A-Za-z][A-Za-z0-9+.-]+:.*").matches(arg)

internal fun Deferred<DockPaths>.localStorageStartBody(): suspend CoroutineScope.() -> LocalStorageCreationResult = {
  LocalStorageCreationResult(LocalStorage(await().getPath(DockPathKeys.localStoragePath)!!.resolve("storage.properties")))
}

/** The keychain, in its own folder under the dock's paths. */
internal fun dockPathsResourceBody(dockPaths: Deferred<DockPaths>): suspend CoroutineScope.(suspend CoroutineScope.(KeychainApi) -> Unit) -> Unit = { consume ->
  consume(KeychainApi(Files.createDirectories(dockPaths.await().getPath(DockPathKeys.keychainPath)!!)))
}

/** The region URL mapper loads its mapping with the dock's HTTP client. */
internal fun regionUrlMapperBlock(httpClientApi: Deferred<HttpClientApi>): suspend () -> HttpClientApi = { httpClientApi.await() }
