package com.bytedance.bytehouse.flink.connector.clickhouse

object ClickHouseBatchWriter extends Serializable {
  /**
   * 60 * 60 = 3600.
   */
  private final val DefaultMaxPartitionsAllowed = 60 * 60
}
