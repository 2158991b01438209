// Stand-in for the dock's statistics machine id: a hash that does not reveal the machine.
package fleet.dock.impl.fus

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

object MachineIdManager {
  fun getAnonymizedMachineId(): String {
    val machine = runCatching { Files.readString(Path.of("/etc/machine-id")).trim() }.getOrDefault("")
    val digest = MessageDigest.getInstance("SHA-256").digest("$machine/${System.getProperty("user.name")}".toByteArray())
    return digest.take(8).joinToString("") { "%02x".format(it) }
  }
}
