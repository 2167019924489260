package com.bytedance.bytehouse.flink.connector.clickhouse.selection

import org.apache.flink.table.data.RowData

import scala.util.{Failure, Success, Try}

/**
 * Selects a target, such as a shard, a group or a partition, for each row.
 */
trait ClickHouseSelectionStrategy[+T] extends Serializable {

  protected val selectionName: String

  def select(row: RowData): Try[T]

  final def selectAndGet(row: RowData): T = select(row) match {
    case Success(x) => x
    case Failure(ex) => throw new RuntimeException(s"Failed to select $selectionName for row: $row", ex)
  }
}
