/*
 * Builds Flink rows from name/value pairs, such as a Java map from column names to values, and
 * places each pair into its column by name. The overrides pass the pairs through unchanged as both
 * insert and delete fields, use the pair's value as the payload, and give nested elements an empty
 * name. The Java-map overloads view the map as Scala pairs and delegate to the inherited methods,
 * and an update gives only an UPDATE_AFTER row. The companion builds instances from names and
 * types, from types alone, or from a resolved schema or column list.
 */
package com.bytedance.bytehouse.flink.table.data

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.table.RowTypeUtils
import org.apache.flink.table.catalog.{Column, ResolvedSchema}
import org.apache.flink.table.data.GenericRowData
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.RowType

import java.util

/** An [[AnyRowDataConstructor]] for name-keyed input types, including [[util.Map]].
 *
 * @param rowType The data type of this row
 */
final class NamedRowDataConstructor(rowType: RowType)
    extends AnyRowDataConstructor[Iterable[(String, Any)], (String, Any), String](rowType) {

  /**
   * The position i is ignored; a key that names no column gives None.
   */
  override protected def getFieldIndex(i: Int, x: (String, Any)): Option[Int] = fieldNameToIndex.get(x._1)

  override protected def getInsertFields(data: Iterable[(String, Any)]): Iterable[(String, Any)] = data

  /**
   * A delete reads the same pairs as an insert, because one map holds the whole row.
   */
  override protected def getDeleteFields(data: Iterable[(String, Any)]): Iterable[(String, Any)] = getInsertFields(data)

  override protected def fieldPayloadOf(x: (String, Any)): Any = x._2

  /**
   * Nested elements get an empty name so they match the pair shape of top-level fields.
   */
  override protected def recursiveElementOf(elem: Any): (String, Any) = "" -> elem

  /** Construct rows for [[org.apache.flink.types.RowKind#UPDATE_AFTER]].
   *
   * @return An array containing one single [[GenericRowData]] for [[org.apache.flink.types.RowKind#UPDATE_AFTER]].
   */
  override def constructUpdate(data: Iterable[(String, Any)]): Array[GenericRowData] =
    // One map holds a single image, so the result has exactly one UPDATE_AFTER row and no
    // UPDATE_BEFORE row.
    Array(super.constructUpdateAfter(data))

  def construct(rowKind: org.apache.flink.types.RowKind, data: util.Map[String, AnyRef]): GenericRowData = {
    import scala.collection.JavaConverters._
    // The Java map is viewed as Scala pairs, so fields are visited in the map's iteration order.
    super.construct(rowKind, data.asScala)
  }

  def construct(data: util.Map[String, AnyRef]): Array[GenericRowData] = {
    import scala.collection.JavaConverters._
    super.construct(data.asScala)
  }

  def constructUpdate(data: util.Map[String, AnyRef]): Array[GenericRowData] = {
    import scala.collection.JavaConverters._
    // This calls this class's own constructUpdate, so Java callers also get the single
    // UPDATE_AFTER row.
    constructUpdate(data.asScala)
  }

  def constructInsert(data: util.Map[String, AnyRef]): GenericRowData = {
    import scala.collection.JavaConverters._
    super.constructInsert(data.asScala)
  }

  def constructUpdateBefore(data: util.Map[String, AnyRef]): GenericRowData = {
    import scala.collection.JavaConverters._
    super.constructUpdateBefore(data.asScala)
  }

  def constructUpdateAfter(data: util.Map[String, AnyRef]): GenericRowData = {
    import scala.collection.JavaConverters._
    super.constructUpdateAfter(data.asScala)
  }

  def constructDelete(data: util.Map[String, AnyRef]): GenericRowData = {
    import scala.collection.JavaConverters._
    super.constructDelete(data.asScala)
  }

}

object NamedRowDataConstructor extends Serializable {

  def apply(fieldNames: Array[String], fieldTypes: Array[DataType]): NamedRowDataConstructor =
    RowTypeUtils.rowTypeOf(fieldNames, fieldTypes) pipe { rowType =>
      new NamedRowDataConstructor(rowType)
    }

  def apply(fieldTypes: Array[DataType]): NamedRowDataConstructor =
    // Names are made from positions, so three types give _c0, _c1 and _c2.
    apply(fieldTypes.indices.map(x => s"_c$x").toArray, fieldTypes)

  def apply(schema: ResolvedSchema): NamedRowDataConstructor =
    RowTypeUtils.rowTypeOf(schema) pipe { rowType =>
      new NamedRowDataConstructor(rowType)
    }

  def apply(columns: util.List[Column]): NamedRowDataConstructor =
    // The columns are wrapped into a ResolvedSchema so that both paths go through
    // rowTypeOf(schema).
    apply(ResolvedSchema.of(columns))

}
