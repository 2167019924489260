package com.bytedance.bytehouse.flink.table.util

import com.bytedance.bytehouse.flink.table.RowTypeUtils
import com.bytedance.bytehouse.flink.table.data.AnyRowDataConstructor
import org.apache.flink.table.types.DataType

import java.sql.ResultSet

/** An [[AnyRowDataConstructor]] that reads the current row of a query result whose columns are the
 * given fields, in the same order.
 */
final class ResultSetRowDataConstructor(fieldNames: Array[String], fieldTypes: Array[DataType])
    extends AnyRowDataConstructor[ResultSet, Any, Any](RowTypeUtils.rowTypeOf(fieldNames, fieldTypes)) {

  override protected def getInsertFields(rs: ResultSet): Iterable[Any] = fieldNames.indices.map(i => rs.getObject(i + 1))

  override protected def getDeleteFields(rs: ResultSet): Iterable[Any] = getInsertFields(rs)

  override protected def fieldPayloadOf(x: Any): Any = x

  override protected def recursiveElementOf(elem: Any): Any = elem
}
