// Stand-in for the dock's metadata module: what the distribution says of the dock.
package fleet.dock.metadata

data class DockMetadata(val apiVersion: String)
