/*
 * Builds a Flink ResolvedSchema from several input shapes through one build method. Implicit
 * magnet classes convert a column list, an ordered name-to-type map or name/type pairs into
 * something build can call. The tuple form turns pairs into physical columns and delegates to the
 * column form.
 */
package com.bytedance.bytehouse.flink.table.catalog

import org.apache.flink.table.catalog.{Column, ResolvedSchema}
import org.apache.flink.table.types.DataType

import scala.collection.JavaConverters._
import scala.collection.immutable.ListMap

object ResolvedSchemaBuilder {

  /**
    * magnet pattern
    */
  trait SchemaMagnet {
    def apply(): ResolvedSchema
  }

  def build(magnet: SchemaMagnet): ResolvedSchema = magnet()

  implicit class FromColumns(schema: Seq[Column]) extends SchemaMagnet {
    override def apply(): ResolvedSchema = ResolvedSchema.of(schema.asJava)
  }

  implicit class FromListMap(schema: ListMap[String, DataType]) extends SchemaMagnet {
    /**
     * Names and types are taken in the ListMap's insertion order, so they stay aligned.
     */
    override def apply(): ResolvedSchema = ResolvedSchema.physical(
      schema.keys.toList.asJava,
      schema.values.toList.asJava
    )
  }

  implicit class FromTuples(schema: Seq[(String, DataType)]) extends SchemaMagnet {
    override def apply(): ResolvedSchema = {
      val columns = schema.map {
        case (name, dataType) => Column.physical(name, dataType)
      }
      build(FromColumns(columns))
    }
  }

  /**
   * Varargs overload, for example build("id" -> INT()).
   */
  def build(schema: (String, DataType)*): ResolvedSchema = build(FromTuples(schema))

}
