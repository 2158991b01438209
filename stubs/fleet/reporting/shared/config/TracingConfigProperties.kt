// Stand-in for the dock's tracing configuration, read from system properties.
package fleet.reporting.shared.config

object TracingConfigProperties {
  val schemaGenerationMode: Boolean get() = System.getProperty("dock.tracing.schemaGeneration").toBoolean()
}
