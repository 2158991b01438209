// Stand-in for the dock's OpenTelemetry setup: spans are written to the log instead of an exporter.
package fleet.reporting.opentelemetry

import fleet.util.logging.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

data class SyntheticSpanInfo(val spanName: String, val start: Long, val end: Long)

suspend fun <T> withOpenTelemetry(
  serviceName: String,
  version: String,
  initialSpans: List<SyntheticSpanInfo>,
  block: suspend CoroutineScope.() -> T,
): T {
  val log = logger("telemetry")
  log.info { "$serviceName $version spans: " + initialSpans.joinToString { "${it.spanName}=${it.end - it.start}ms" } }
  return coroutineScope(block)
}
