// Stand-in for the dock's fleet.util.async module: resources (values that are open while their user
// runs), tracked jobs and the Deferred lifetimes the startup stages rest on.
package fleet.util.async

import fleet.util.logging.KLogger
import fleet.util.logging.logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private val log = logger("fleet.util.async")

/** A value that is open only while the block given to [use] runs. */
interface Resource<out T> {
  suspend fun <R> use(block: suspend CoroutineScope.(T) -> R): R
}

/** A resource that [body] opens, hands to its consumer and closes once the consumer returns. */
fun <T> resource(body: suspend CoroutineScope.(consume: suspend CoroutineScope.(T) -> Unit) -> Unit): Resource<T> =
  object : Resource<T> {
    override suspend fun <R> use(block: suspend CoroutineScope.(T) -> R): R = coroutineScope {
      var result: Result<R>? = null
      body { value -> result = Result.success(block(value)) }
      checkNotNull(result) { "the resource was never handed to its user" }.getOrThrow()
    }
  }

fun <T> resourceOf(value: T): Resource<T> = resource { consume -> consume(value) }

/** Opens the resource in the background; its value arrives as a Deferred and stays open while the user runs. */
fun <T> Resource<T>.async(): Resource<Deferred<T>> = resource { consume ->
  val value = CompletableDeferred<T>()
  val released = CompletableDeferred<Unit>()
  launch {
    this@async.use {
      value.complete(it)
      released.await()
    }
  }
  try {
    consume(value)
  }
  finally {
    released.complete(Unit)
  }
}

@JvmName("asyncOf")
fun <T> async(resource: Resource<T>): Resource<Deferred<T>> = resource.async()

/** Names a job: a failure of it is logged under that name (and, being a child job, fails the startup). */
fun <T> Deferred<T>.track(name: String): Deferred<T> = apply {
  invokeOnCompletion { e -> if (e != null && e !is CancellationException) log.error(e) { "$name failed" } }
}

@JvmName("trackDeferred")
fun <T> track(deferred: Deferred<T>, name: String): Deferred<T> = deferred.track(name)

fun <T> Resource<T>.track(name: String): Resource<T> = resource { consume ->
  try {
    this@track.use { consume(it) }
  }
  catch (e: Throwable) {
    if (e !is CancellationException) log.error(e) { "$name failed" }
    throw e
  }
}

@JvmName("trackResource")
fun <T> track(resource: Resource<T>, name: String): Resource<T> = resource.track(name)

/** Keeps the Deferred alive while [block] runs, and cancels it after. A lazy one is not started here. */
suspend fun <T, R> Deferred<T>.use(block: suspend CoroutineScope.(Deferred<T>) -> R): R =
  try {
    coroutineScope { block(this@use) }
  }
  finally {
    cancel()
  }

@JvmName("useDeferred")
suspend fun <T, R> use(deferred: Deferred<T>, block: suspend CoroutineScope.(Deferred<T>) -> R): R = deferred.use(block)

/** Logs what no coroutine caught. */
fun logExceptions(logger: () -> KLogger): CoroutineExceptionHandler =
  CoroutineExceptionHandler { _, e -> logger().error(e) { "Unhandled exception" } }
