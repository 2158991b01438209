// Stand-in for the dock's API module (fleet.dock.api): the values the dock's stages hand on to each other.
package fleet.dock.api

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlinx.coroutines.CoroutineScope

/** Handed to the running dock by withDockExit; names the exit it belongs to. */
class DockExit(val name: String)

class DockPaths(private val paths: Map<String, Path>) {
  fun getPath(key: String): Path? = paths[key]
}

/** Stand-in for the desktop's keychain (a system service): a private folder under the dock's paths. */
class KeychainApi(val directory: Path)

data class ShipType(val id: String)

/** The scope ships run in. */
class ShipScope(scope: CoroutineScope) : CoroutineScope by scope

/** The dock's local storage: string values kept in a properties file. */
class LocalStorage(private val file: Path) {
  private val values = Properties().apply { if (Files.exists(file)) Files.newBufferedReader(file).use(::load) }

  @Synchronized
  operator fun get(key: String): String? = values.getProperty(key)

  @Synchronized
  operator fun set(key: String, value: String) {
    values.setProperty(key, value)
    Files.createDirectories(file.parent)
    Files.newBufferedWriter(file).use { values.store(it, null) }
  }
}

/** The ships opened lately, newest first, kept in local storage. */
class RecentShips(private val storage: LocalStorage) {
  data class Ship(val type: ShipType, val workspace: Path)

  val ships: List<Ship>
    get() = storage["recentShips"].orEmpty().lines().filter { it.isNotBlank() }.map {
      val (type, workspace) = it.split('\t', limit = 2)
      Ship(ShipType(type), Path.of(workspace))
    }

  fun remember(ship: Ship) {
    storage["recentShips"] = (listOf(ship) + (ships - ship)).joinToString("\n") { "${it.type.id}\t${it.workspace}" }
  }
}
