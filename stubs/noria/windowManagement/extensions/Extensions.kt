// Plain stand-in for the UI toolkit's extensions: desktop requests, their handlers and the dock icon.
package noria.windowManagement.extensions

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.api.WindowManager

/**
 * Holds desktop request types and a coroutine-context registry whose runHandlers tries handlers in
 * registration order, matching the event data's class, until one returns Handled.
 */
class OpenFilesRequest(val files: List<String>)

class OpenUrlsRequest(val urls: List<String>)

val Event<OpenFilesRequest>.files: List<String> get() = data.files

fun setDockIconPath(windowManager: WindowManager, path: String) {
  windowManager.dockIconPath = path
}

/** The handlers of desktop events, by the type of request they take. */
class EventHandlerRegistryImpl : AbstractCoroutineContextElement(EventHandlerRegistryImpl) {
  companion object Key : CoroutineContext.Key<EventHandlerRegistryImpl>

  private val handlers = CopyOnWriteArrayList<Pair<Class<*>, (Event<Any?>) -> EventHandlerResult>>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> register(type: Class<T>, handler: (Event<T>) -> EventHandlerResult) {
    handlers.add(type to handler as (Event<Any?>) -> EventHandlerResult)
  }

  fun runHandlers(event: Event<*>): EventHandlerResult {
    for ((type, handler) in handlers) {
      if (type.isInstance(event.data) && handler(event) == EventHandlerResult.Handled) return EventHandlerResult.Handled
    }
    return EventHandlerResult.NotHandled
  }
}
