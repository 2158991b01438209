// Stand-in for the dock's fleet.util.os module: the operating system, as the JVM reports it.
package fleet.util.os

object Os {
  val name: String get() = System.getProperty("os.name")
  val arch: String get() = System.getProperty("os.arch")
  val version: String get() = System.getProperty("os.version")
  val isLinux: Boolean get() = name.startsWith("Linux")
  val isMac: Boolean get() = name.startsWith("Mac")
}
