/*
 * Lets Flink-side code describe a column with a Flink DataType and get back a ByteHouseColumn
 * carrying the ClickHouse type; the three overloads differ only in how many optional attributes
 * they forward.
 */
package com.bytedance.bytehouse.flink.table

import com.bytedance.bytehouse.flink.table.catalog.FlinkToClickHouseDataTypeAdapter
import com.bytedance.bytehouse.table.ByteHouseColumn
import org.apache.flink.table.types.DataType

/**
 * Each overload converts the Flink type through FlinkToClickHouseDataTypeAdapter; name, default
 * value and comment are passed through unchanged.
 */
object FlinkByteHouseColumn {
  /**
   * Name-and-type form; default value and comment are left to ByteHouseColumn.of's own handling.
   */
  def of(colName: String, colType: DataType): ByteHouseColumn = {
    ByteHouseColumn.of(colName, FlinkToClickHouseDataTypeAdapter.adapt(colType))
  }

  def of(colName: String, colType: DataType, defaultValue: Object): ByteHouseColumn = {
    ByteHouseColumn.of(colName, FlinkToClickHouseDataTypeAdapter.adapt(colType), defaultValue)
  }

  /**
   * Fullest form, forwarding both default value and comment.
   */
  def of(colName: String, colType: DataType, defaultValue: Object, comment: String): ByteHouseColumn = {
    ByteHouseColumn.of(colName, FlinkToClickHouseDataTypeAdapter.adapt(colType), defaultValue, comment)
  }
}
