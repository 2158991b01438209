// Stand-in for the dock's region settings: the region is chosen with -Ddock.region.
package fleet.dock.connectors.region

class RegionSettings {
  val selectedRegionId: String? = System.getProperty("dock.region")
}
