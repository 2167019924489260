/*
 * Builds a MappingEntry that pairs an external property name with the key of a Flink ConfigOption.
 */
package com.bytedance.bytehouse.flink.sdk

import com.bytedance.bytehouse.flink.sdk.MetaAdapter.MappingEntry
import org.apache.flink.configuration.ConfigOption

object FlinkMetaAdapter {
  def mapping(external: String, configOption: ConfigOption[_]) = MappingEntry(external, configOption.key())
}
