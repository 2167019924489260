package com.bytedance.bytehouse.flink.table.data

import com.bytedance.bytehouse.flink.table.AbstractRowDataConstructor
import org.apache.flink.table.data.GenericRowData
import org.apache.flink.table.types.logical.RowType

/** An abstract [[AbstractRowDataConstructor]] whose produced rows are instantiated as [[GenericRowData]].
  *
  * @param rowType The data type of this row
  * @tparam A The input type to this constructor
  * @tparam K The type of keys in maps
  */
abstract class GenericRowDataConstructor[A, K](rowType: RowType)
    extends AbstractRowDataConstructor[A, K, GenericRowData](rowType) {

  /**
   * Every produced row is a plain GenericRowData carrying the given kind and field count.
   */
  final override protected def createRowData(rowKind: org.apache.flink.types.RowKind, numFields: Int): GenericRowData =
    new GenericRowData(rowKind, numFields)

  /**
   * The value is stored as given, so it must already be in Flink's internal data format.
   */
  final override protected def setRowField(rowData: GenericRowData, i: Int, value: AnyRef): Unit =
    rowData.setField(i, value)

}
