// Stand-in for the region service (a server this dock does not reach): it knows no region-specific
// address, so every URL maps to itself.
package fleet.dock.impl.region

import fleet.net.HttpClientApi
import fleet.util.async.Resource
import fleet.util.async.resource
import fleet.util.logging.logger

fun regionUrlMapper(regionId: String?, httpClient: suspend () -> HttpClientApi): Resource<suspend (String) -> String> =
  resource { consume ->
    logger("region").info { "Region: ${regionId ?: "default"}" }
    consume { url -> url }
  }
