// Plain stand-in for the UI toolkit's window manager (the toolkit and its renderer are not rebuilt here).
// It opens no window: headless when noria.render.mode is "headless"; otherwise its event loop takes the
// desktop's requests from standard input, one a line: `open-files PATH…` or `open-urls URL…`.
package noria.windowManagement.api

import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import noria.windowManagement.extensions.OpenFilesRequest
import noria.windowManagement.extensions.OpenUrlsRequest

class Event<out T>(val data: T)

enum class EventHandlerResult { Handled, NotHandled }

/** Stand-in for the toolkit's file dialogs. */
class FileManager(val startDirectory: java.nio.file.Path)

class WindowManager(val headless: Boolean) {
  @Volatile
  var dockIconPath: String? = null

  private val events = LinkedBlockingQueue<Event<*>>()
  private val stop = Event(Unit)

  /** Runs on the calling (main) thread, handing each event to [handler], until [stopEventLoop]. */
  fun runEventLoop(handler: (Event<*>) -> EventHandlerResult) {
    if (!headless) thread(isDaemon = true, name = "desktop requests") {
      System.`in`.bufferedReader().lineSequence().forEach { line ->
        val words = line.trim().split(Regex("\\s+"))
        when (words.first()) {
          "open-files" -> events.put(Event(OpenFilesRequest(words.drop(1))))
          "open-urls" -> events.put(Event(OpenUrlsRequest(words.drop(1))))
        }
      }
    }
    while (true) {
      val event = events.take()
      if (event === stop) return
      handler(event)
    }
  }

  fun stopEventLoop() {
    events.put(stop)
  }
}
