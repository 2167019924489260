/*
 * Defines the scan settings of a ClickHouse table source: a defaults trait that adds the HTTP port
 * to the shared defaults, Flink config options keyed scan.host, scan.port and scan.order-by, and a
 * config trait carrying their resolved values.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.ByteHouseConstants
import com.bytedance.bytehouse.flink.configuration.ConfigOptionUtils._
import com.bytedance.bytehouse.flink.configuration.ConfigOptionsLike

import org.apache.flink.configuration.ConfigOption

trait ClickHouseSourceConfigDefaults
    extends ClickHouseSourceConfigCommonDefaults{
  val defaultScanPort: Int = ByteHouseConstants.ClickHouseHttpPort
}

object ClickHouseSourceConfigDefaults
  extends ClickHouseSourceConfigDefaults

trait ClickHouseSourceConfigOptions
    extends ConfigOptionsLike
    with ClickHouseSourceConfigCommonOptions {
  import ClickHouseSourceConfigDefaults._

  val scanHost: ConfigOption[String] =
    stringOption("scan.host", None, Some("the ClickHouse host for table scan"))
  val scanPort: ConfigOption[Integer] =
    // Of the three scan options only the port has a default, the ClickHouse HTTP port; host and
    // order-by start unset.
    intOption("scan.port", Some(defaultScanPort), Some("the ClickHouse port for table scan"))
  val scanOrderBy: ConfigOption[String] =
    stringOption("scan.order-by", None, Some("the ClickHouse order-by expression for table scan"))
}

trait ClickHouseSourceConfig
    extends ClickHouseSourceConfigLike {
  val scanHost: Option[String]
  val scanPort: Int
  val scanOrderBy: Option[String]
}
