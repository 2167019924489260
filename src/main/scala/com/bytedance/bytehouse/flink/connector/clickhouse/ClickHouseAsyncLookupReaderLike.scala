package com.bytedance.bytehouse.flink.connector.clickhouse

import java.util

import org.apache.flink.table.data.RowData

import scala.concurrent.Future

/** Looks up the rows of a key row without blocking the caller. */
trait ClickHouseAsyncLookupReaderLike extends AutoCloseable {

  def asyncLookup(keyRow: RowData): Future[util.Collection[RowData]]

}
