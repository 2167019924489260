/*
 * Builds Flink rows from arrays of values, where each element's position in the array picks its
 * column. The array serves as both the insert and the delete fields, and each element is its own
 * payload. Nested elements pass through unchanged. An update gives only an UPDATE_AFTER row. The
 * companion's factories match the name-keyed constructor's, naming columns _c0, _c1 and so on when
 * only types are given.
 */
package com.bytedance.bytehouse.flink.table.data

import java.util

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.table.RowTypeUtils
import org.apache.flink.table.catalog.{Column, ResolvedSchema}
import org.apache.flink.table.data.GenericRowData
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.RowType

/** An [[AnyRowDataConstructor]] for ordered input type.
 *
 * @param rowType The data type of this row
 */
final class OrderedRowDataConstructor(rowType: RowType)
    extends AnyRowDataConstructor[Array[_], Any, Any](rowType) {

  /**
   * The array is returned as the field sequence without reordering, so element n is visited in
   * place n.
   */
  override protected def getInsertFields(data: Array[_]): Iterable[Any] = data

  override protected def getDeleteFields(data: Array[_]): Iterable[Any] = data

  override protected def fieldPayloadOf(x: Any): Any = x

  override protected def recursiveElementOf(elem: Any): Any = elem

  /** Construct rows for [[org.apache.flink.types.RowKind#UPDATE_AFTER]].
   *
   * @return An array containing one single [[GenericRowData]] for [[org.apache.flink.types.RowKind#UPDATE_AFTER]].
   */
  override def constructUpdate(data: Array[_]): Array[GenericRowData] =
    // A single array holds one image, so the result is one UPDATE_AFTER row with no UPDATE_BEFORE
    // row.
    Array(super.constructUpdateAfter(data))

}

object OrderedRowDataConstructor extends Serializable {

  def apply(fieldNames: Array[String], fieldTypes: Array[DataType]): OrderedRowDataConstructor =
    RowTypeUtils.rowTypeOf(fieldNames, fieldTypes) pipe { rowType =>
      new OrderedRowDataConstructor(rowType)
    }

  def apply(fieldTypes: Array[DataType]): OrderedRowDataConstructor =
    // Two types give the names _c0 and _c1.
    apply(fieldTypes.indices.map(x => s"_c$x").toArray, fieldTypes)

  def apply(schema: ResolvedSchema): OrderedRowDataConstructor =
    RowTypeUtils.rowTypeOf(schema) pipe { rowType =>
      new OrderedRowDataConstructor(rowType)
    }

  def apply(columns: util.List[Column]): OrderedRowDataConstructor =
    apply(ResolvedSchema.of(columns))

}
