/*
 * Sink option set that adds the CollapsingMergeTree sign-column option to the shared common
 * options.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.configuration.{ConfigOptionUtils, ConfigOptionsLike}
import org.apache.flink.configuration.ConfigOption
trait ClickHouseSinkConfigOptions extends ConfigOptionsLike with ClickHouseSinkConfigCommonOptions {

  /**
   * Has no default. Names the column holding the collapse sign.
   */
  val collapsingSignColumnName: ConfigOption[String] = ConfigOptionUtils
    .stringOption(
      key = "sink.collapsing-sign-column-name",
      defaultValue = None,
      description = Some("the name of sign column for CollapsingMergeTree table")
    )
}
