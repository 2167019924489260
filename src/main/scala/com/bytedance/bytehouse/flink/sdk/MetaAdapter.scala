/*
 * Provides named adapter bases for formats and connectors, each supplying a property-name adapter,
 * plus a MappingEntry that pairs an external property name with an internal one.
 */
package com.bytedance.bytehouse.flink.sdk

import com.bytedance.bytehouse.commons.Properties.PropertyNameAdapterType

/**
 * Sealed, so only the format and connector adapter classes declared alongside it can extend it
 * directly.
 */
sealed abstract class AbstractMetaAdapter(val instanceName: String) {
  def propNameAdapter: PropertyNameAdapterType
}

abstract class FormatMetaAdapter(name: String) extends AbstractMetaAdapter(name)
abstract class ConnectorMetaAdapter(name: String) extends AbstractMetaAdapter(name)

object MetaAdapter {
  final case class MappingEntry(external: String, internal: String) {
    def fromExternalToInternal: (String, String) = external -> internal
  }

  object MappingEntry {
    def identity(id: String) = MappingEntry(id, id)
  }
}
