/*
 * Projects a Flink RowData onto a named subset of its columns, giving a new GenericRowData that
 * holds only those values, in keyNames order, with the source row kind. Key names are turned into
 * typed field getters once, at construction, so an unknown name fails when the extractor is built
 * rather than on each row.
 */
package com.bytedance.bytehouse.flink.table.util

import com.bytedance.bytehouse.commons.ChainingOps._
import org.apache.flink.table.data.{GenericRowData, RowData}
import org.apache.flink.table.types.DataType

/** A utility class that supports extracting key-values from flink row data
 */
final class RowDataExtractor(
    fieldNames : Array[String]
  , fieldTypes : Array[DataType]
  , keyNames   : Array[String]
) extends Serializable {

  require(
    fieldNames.length == fieldTypes.length
  , s"Mismatching numbers of field names (${fieldNames.length}) and number of field types (${fieldTypes.length})"
  )

  private val numKeyFields = keyNames.length

  private val keyFieldGetters : Array[RowData.FieldGetter] =
    keyNames.map { colName =>
      // indexOf returns the first match, so a repeated field name resolves to its earliest
      // position.
      val i = fieldNames indexOf colName
      if (i < 0)
        throw new IllegalStateException(s"Unknown field name: $colName")
      RowData.createFieldGetter(fieldTypes(i).getLogicalType, i)
    }

  def extract(sourceRowData : RowData) : GenericRowData =
    new GenericRowData(sourceRowData.getRowKind(), numKeyFields).tap { targetRowData =>
      for (i <- 0 until numKeyFields)
        targetRowData.setField(i, keyFieldGetters(i).getFieldOrNull(sourceRowData))
    }
}
