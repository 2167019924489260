/*
 * A Flink map function that turns external Row values into internal RowData, using a converter
 * built from the given field types.
 */
package com.bytedance.bytehouse.flink.api.functions

import org.apache.flink.api.common.functions.RichMapFunction
import org.apache.flink.configuration.Configuration
import org.apache.flink.table.data.RowData
import org.apache.flink.table.data.conversion.RowRowConverter
import org.apache.flink.table.types.FieldsDataType
import org.apache.flink.types.Row

object MapFunctions {
  class RowToRowData(fieldsDataType: FieldsDataType) extends RichMapFunction[Row, RowData] {

    /**
     * Transient and lazy, so the function serializes without it; each task instance builds its own
     * when open first touches it.
     */
    @transient private lazy val rowRowConverter = RowRowConverter.create(fieldsDataType)

    override def map(row: Row): RowData = rowRowConverter.toInternal(row)

    override def open(parameters: Configuration): Unit = {
      super.open(parameters)
      rowRowConverter.open(this.getClass.getClassLoader)
    }
  }
}
