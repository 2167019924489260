/*
 * Builds GenericRowData rows from positional collections of values for a given RowType. Each
 * element becomes the field at the same index and is passed on unchanged. The class fills in the
 * hooks of AnyRowDataConstructor and adds Scala Seq overloads that convert to Java collections.
 * The companion derives the RowType from names and types, from bare types, or from a schema.
 */
package com.bytedance.bytehouse.flink.table.data

import com.bytedance.bytehouse.commons.ChainingOps
import com.bytedance.bytehouse.flink.table.RowTypeUtils
import org.apache.flink.table.catalog.{Column, ResolvedSchema}
import org.apache.flink.table.data.GenericRowData
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.RowType
import org.apache.flink.types.RowKind

import java.{util => ju}

final class SequencedRowDataConstructor(rowType: RowType)
  extends AnyRowDataConstructor[ju.Collection[_ <: AnyRef], Any, Any](rowType) {
  import scala.collection.JavaConverters._

  def construct(
    rowKind: RowKind,
    data: ju.Collection[_ <: AnyRef]
  ): GenericRowData = super.construct(rowKind, data.asScala)

  /**
   * Inserts and deletes both use the whole collection as the field list, in order.
   */
  override protected def getInsertFields(
    data: ju.Collection[_ <: AnyRef]
  ): Iterable[Any] = data.asScala

  override protected def getDeleteFields(
    data: ju.Collection[_ <: AnyRef]
  ): Iterable[Any] = data.asScala

  /**
   * Field values are used exactly as given, and nested elements are not unwrapped either.
   */
  override protected def fieldPayloadOf(
    x: Any
  ): Any = x

  override protected def recursiveElementOf(
    elem: Any
  ): Any = elem

  /**
   * Produces only the update-after row, so the array always has exactly one element and no
   * update-before row is emitted.
   */
  override def constructUpdate(
    data: ju.Collection[_ <: AnyRef]
  ): Array[GenericRowData] = (constructUpdateAfter(data) :: Nil).toArray

  /**
   * The Scala Seq overloads convert to a Java collection and delegate, so both forms build the
   * same rows.
   */
  def construct(
    data: Seq[_ <: AnyRef]
  ): Array[GenericRowData] = super.construct(data.asJava)

  def constructUpdate(
    data: Seq[_ <: AnyRef]
  ): Array[GenericRowData] = constructUpdate(data.asJava)

  def constructInsert(
    data: Seq[_ <: Object]
  ): GenericRowData = super.constructInsert(data.asJava)

  def constructUpdateBefore(
    data: Seq[_ <: Object]
  ): GenericRowData = super.constructUpdateBefore(data.asJava)

  def constructUpdateAfter(
    data: Seq[_ <: Object]
  ): GenericRowData = super.constructUpdateAfter(data.asJava)

  def constructDelete(
    data: Seq[_ <: Object]
  ): GenericRowData = super.constructDelete(data.asJava)

}

object SequencedRowDataConstructor extends Serializable {
  import ChainingOps._

  def apply(
    fieldNames: Array[String],
    fieldTypes: Array[DataType],
  ): SequencedRowDataConstructor = {
    RowTypeUtils.rowTypeOf(fieldNames, fieldTypes) pipe {
      rowType => new SequencedRowDataConstructor(rowType)
    }
  }

  /**
   * Generates positional names; for example, three types give _c0, _c1 and _c2.
   */
  def apply(
    fieldTypes: Array[DataType],
  ): SequencedRowDataConstructor = apply(
    fieldTypes.indices.map(x => s"_c$x").toArray,
    fieldTypes
  )

  def apply(schema: ResolvedSchema): SequencedRowDataConstructor = {
    RowTypeUtils.rowTypeOf(schema) pipe {
      rowType => new SequencedRowDataConstructor(rowType)
    }
  }

  /**
   * Wraps the columns in a ResolvedSchema and delegates to the schema overload.
   */
  def apply(columns: ju.List[Column]): SequencedRowDataConstructor = {
    apply(ResolvedSchema.of(columns))
  }
}
