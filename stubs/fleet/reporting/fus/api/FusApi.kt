// Stand-in for the dock's usage statistics (FUS) API.
package fleet.reporting.fus.api

fun interface FusApi {
  fun record(event: String, data: Map<String, Any?>)
}
