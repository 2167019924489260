/*
 * Builds Flink row types from several schema forms. The tuple and resolved-schema overloads both
 * end in the overload that takes name and type arrays. The table-schema overload hands off to that
 * schema's own conversion.
 */
package com.bytedance.bytehouse.flink.table

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.table.catalog.Implicits._
import com.bytedance.bytehouse.flink.table.catalog.ResolvedSchemaBuilder
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.types.logical.RowType
import org.apache.flink.table.types.DataType

import scala.collection.JavaConverters._

object RowTypeUtils {
  def rowTypeOf(fieldNames: Array[String], fieldTypes: Array[DataType]): RowType = {
    // Logical types and names are paired by position, so both arrays must list columns in the same
    // order.
    RowType.of(fieldTypes.map(fieldType => fieldType.getLogicalType), fieldNames)
  }

  def rowTypeOf(fields: (String, DataType)*): RowType = {
    // Tuples are first turned into a resolved schema, which the schema overload then converts.
    ResolvedSchemaBuilder
      .build(ResolvedSchemaBuilder.FromTuples(fields))
      .|>(schema => rowTypeOf(schema))
  }

  def rowTypeOf(schema: ResolvedSchema): RowType = rowTypeOf(schema.getColumnNames.asScala.toArray, schema.getColumnDataTypes.asScala.toArray)

  def rowTypeOf(schema: BasicTableSchema): RowType = schema.toRowType
}
