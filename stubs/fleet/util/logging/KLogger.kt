// Stand-in for the dock's fleet.util.logging module: a Kotlin face on java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger

class KLogger(private val logger: Logger) {
  fun info(message: () -> String) {
    if (logger.isLoggable(Level.INFO)) logger.info(message())
  }

  fun error(t: Throwable, message: () -> String) {
    logger.log(Level.SEVERE, message(), t)
  }
}

fun logger(name: String): KLogger = KLogger(Logger.getLogger(name))
