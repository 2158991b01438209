package fleet.dock.desktop

import fleet.reporting.fus.api.FusApi
import fleet.util.async.Resource
import fleet.util.async.resource
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.api.WindowManager

/**
 * The program's main thread. With [eventLoop] the body runs off the main thread, and once it calls
 * [MainThreadContinuation.proceed] the main thread runs the window manager's event loop until the
 * main-thread task ends. With [eventLoopLess] there is no event loop.
 */
class MainThread private constructor(private val withEventLoop: Boolean) {
  class MainThreadContinuation internal constructor(private val mainLoop: CompletableDeferred<() -> Unit>?) {
    suspend fun proceed(
      windowManager: WindowManager,
      eventHandler: (Event<*>) -> EventHandlerResult,
      mainThreadTask: suspend CoroutineScope.() -> Unit,
    ) {
      mainLoop?.complete { windowManager.runEventLoop(eventHandler) }
      try {
        coroutineScope(mainThreadTask)
      }
      finally {
        if (mainLoop != null) windowManager.stopEventLoop()
      }
    }
  }

  /** Must be called on the main thread; returns the body's value. */
  suspend fun <T> runMainThread(exceptionHandler: CoroutineExceptionHandler,
                                body: suspend CoroutineScope.(MainThreadContinuation) -> T): T = coroutineScope {
    val mainLoop = if (withEventLoop) CompletableDeferred<() -> Unit>() else null
    val result = async(Dispatchers.Default + exceptionHandler) { body(MainThreadContinuation(mainLoop)) }
    if (mainLoop != null) {
      select<(() -> Unit)?> {
        mainLoop.onAwait { it }
        result.onAwait { null }
      }?.invoke()
    }
    result.await()
  }

  fun windowManager(fusApi: FusApi, skikoLibraryDirectory: Path): Resource<WindowManager> = resource { consume ->
    consume(WindowManager(headless = System.getProperty("noria.render.mode") == "headless"))
  }

  companion object {
    val eventLoop = MainThread(withEventLoop = true)
    val eventLoopLess = MainThread(withEventLoop = false)
  }
}
