/*
 * A sealed set of three lookup cache modes; only the partial mode has a row limit, and only its
 * ttl is optional.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import scala.concurrent.duration.Duration

sealed trait ClickHouseLookupCacheMode

object ClickHouseLookupCacheMode {

  case object NoneCaching extends ClickHouseLookupCacheMode

  final case class PartialCaching(maxRows: Long, ttl: Option[Duration]) extends ClickHouseLookupCacheMode

  final case class FullCaching(ttl: Duration) extends ClickHouseLookupCacheMode

}
