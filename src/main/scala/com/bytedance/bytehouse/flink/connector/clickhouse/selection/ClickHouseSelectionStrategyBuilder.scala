/*
 * Provides a base for builders that yield an optional ClickHouse selection strategy, a throwing
 * accessor for the unwrapped result, and row field getters looked up by column name.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.selection

import com.bytedance.bytehouse.commons.Builder0
import com.bytedance.bytehouse.flink.table.data.RowDataUtils
import org.apache.flink.table.data.RowData.FieldGetter
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.LogicalType

abstract class ClickHouseSelectionStrategyBuilder[+T <: ClickHouseSelectionStrategy[_]](
  fieldNames: Array[String],
  fieldTypes: Array[DataType],
  strategyCategory: String)
    extends Builder0[Option[T]] {

  /**
   * Marked transient and lazy so it is left out of serialization and rebuilt from fieldTypes on
   * first use afterwards.
   */
  @transient
  private lazy val fieldLogicalTypes: Array[LogicalType] = fieldTypes.map(_.getLogicalType)

  final def buildAndGet(): T = {
    // An empty build result becomes an exception naming the category, e.g. "Failed to construct
    // Sharding Strategy".
    build().getOrElse {
      throw new IllegalArgumentException(s"Failed to construct $strategyCategory Strategy")
    }
  }

  /**
   * The lookup relies on fieldNames and fieldTypes sharing indexes.
   */
  final def fieldGetterOf(fieldName: String): FieldGetter = {
    RowDataUtils.fieldGetterOf(fieldName, fieldNames, fieldLogicalTypes)
  }
}
