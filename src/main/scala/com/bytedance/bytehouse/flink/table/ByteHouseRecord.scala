/*
 * Wraps one change row for a target table: its operation kind, qualified table name, column
 * values, schema and two ordering numbers, and renders it as JSON. The companion factories build
 * records from an OpKind or an event-type string, and read bsn and rowNumber from the
 * `_binlog_bsn` and `_part_row_number` fields unless they are passed in. Both JSON methods copy
 * the fields into an insertion-ordered map, append marker columns and pass the result to
 * JsonUtils.
 */
package com.bytedance.bytehouse.flink.table

import java.util
import java.util.Optional

import com.bytedance.bytehouse.flink.table.ByteHouseRecord.OpKind
import com.bytedance.bytehouse.table.QualifiedTableName
import org.apache.flink.table.catalog.ResolvedSchema
import com.bytedance.bytehouse.commons.JsonUtils

import scala.collection.JavaConverters._

object ByteHouseRecord {
  /**
   * Each identifier is the string that fromIdentifierOrDefault maps back to the same case object.
   */
  sealed abstract class OpKind(val identifier: String)
  object OpKind {
    case object Insert       extends OpKind("I"); val insert: Insert.type             = Insert
    case object UpdateBefore extends OpKind("U-"); val updateBefore: UpdateBefore.type = UpdateBefore
    case object UpdateAfter  extends OpKind("U+"); val updateAfter: UpdateAfter.type   = UpdateAfter
    case object Delete       extends OpKind("D"); val delete: Delete.type             = Delete
  }

  def ofInsert(dbName: String, tableName: String, fields: util.Map[String, Object], schema: ResolvedSchema): ByteHouseRecord = {
    of(OpKind.Insert, dbName, tableName, fields, schema)
  }

  def ofInsert(dbName: String, tableName: String, shardId: Int, fields: util.Map[String, Object], schema: ResolvedSchema): ByteHouseRecord = {
    of(OpKind.Insert, dbName, tableName, shardId, fields, schema)
  }

  def ofUpdateBefore(dbName: String, tableName: String, fields: util.Map[String, Object], schema: ResolvedSchema): ByteHouseRecord = {
    of(OpKind.UpdateBefore, dbName, tableName, fields, schema)
  }

  def ofUpdateAfter(dbName: String, tableName: String, fields: util.Map[String, Object], schema: ResolvedSchema): ByteHouseRecord = {
    of(OpKind.UpdateAfter, dbName, tableName, fields, schema)
  }

  def ofDelete(dbName: String, tableName: String, fields: util.Map[String, Object], schema: ResolvedSchema): ByteHouseRecord = {
    of(OpKind.Delete, dbName, tableName, fields, schema)
  }

  /**
   * A missing `_binlog_bsn` or `_part_row_number` gives 0. Present values go through toString and
   * then toLong, so an Integer 42 becomes 42L, and a non-numeric value throws
   * NumberFormatException.
   */
  def of(opKind: ByteHouseRecord.OpKind, dbName: String, tableName: String, fields: util.Map[String, Object], schema: ResolvedSchema): ByteHouseRecord = {
    new ByteHouseRecord(
      opKind,
      QualifiedTableName.apply(dbName, tableName),
      fields,
      schema,
      bsn       = fields.getOrDefault("_binlog_bsn", "0").toString.toLong,
      rowNumber = fields.getOrDefault("_part_row_number", "0").toString.toLong
    )
  }

  def of(opKind: ByteHouseRecord.OpKind, dbName: String, tableName: String, shardId: Int, fields: util.Map[String, Object], schema: ResolvedSchema): ByteHouseRecord = {
    new ByteHouseRecord(
      opKind,
      QualifiedTableName.apply(dbName, tableName, shardId),
      fields,
      schema,
      bsn       = fields.getOrDefault("_binlog_bsn", "0").toString.toLong,
      rowNumber = fields.getOrDefault("_part_row_number", "0").toString.toLong
    )
  }

  /**
   * An unrecognised eventType such as "X", or null, falls through to the wildcard case and
   * produces an Insert.
   */
  def of(eventType: String, dbName: String, tableName: String, shardId: Int, fields: util.Map[String, Object], schema: ResolvedSchema): ByteHouseRecord = {
    new ByteHouseRecord(
      fromIdentifierOrDefault(eventType, OpKind.Insert),
      QualifiedTableName.apply(dbName, tableName, shardId),
      fields,
      schema,
      bsn       = fields.getOrDefault("_binlog_bsn", "0").toString.toLong,
      rowNumber = fields.getOrDefault("_part_row_number", "0").toString.toLong
    )
  }

  /**
   * The given bsn and rowNumber are used as they are, and any `_binlog_bsn` or `_part_row_number`
   * entries in fields are ignored.
   */
  def of(eventType: String, dbName: String, tableName: String, shardId: Int, fields: util.Map[String, Object], schema: ResolvedSchema, bsn: Long, rowNumber: Long): ByteHouseRecord = {
    new ByteHouseRecord(
      fromIdentifierOrDefault(eventType, OpKind.Insert),
      QualifiedTableName.apply(dbName, tableName, shardId),
      fields,
      schema,
      bsn       = bsn,
      rowNumber = rowNumber
    )
  }

  // maps an event type identifier to its OpKind, falling back to the given default
  private def fromIdentifierOrDefault(identifier: String, default: OpKind): OpKind = identifier match {
    case "I"  => OpKind.Insert
    case "U-" => OpKind.UpdateBefore
    case "U+" => OpKind.UpdateAfter
    case "D"  => OpKind.Delete
    case _    => default
  }
}

final case class ByteHouseRecord(
  opKind:    OpKind,
  dbTable:   QualifiedTableName,
  fields:    util.Map[String, Object],
  schema:    ResolvedSchema,
  bsn:       Long,
  rowNumber: Long
) extends Serializable {

  /**
   * Delete and UpdateBefore both count as removals. The value is transient and lazy, so it is left
   * out of serialization and recomputed from opKind on first use.
   */
  @transient lazy val isDelete: Boolean = opKind match {
    case OpKind.Insert | OpKind.UpdateAfter  => false
    case OpKind.Delete | OpKind.UpdateBefore => true
  }

  /**
   * Inserts and UpdateAfter rows get an empty map, so the later putAll adds nothing. Removals get
   * `_delete_flag_` set to 1.
   */
  private def entryDeleteFlag: util.Map[String, Object] = {
    val extra = new util.LinkedHashMap[String, Object]
    if (isDelete) extra.put("_delete_flag_", Integer.valueOf(1))
    extra
  }

  def toJson: String = {
    // Copying leaves the caller's fields map untouched. The flag is put last, so it overwrites any
    // `_delete_flag_` already in fields.
    val combined: util.LinkedHashMap[String, Object] = new util.LinkedHashMap[String, Object](fields)
    combined.putAll(entryDeleteFlag)
    JsonUtils.toJson(toMarshallableValue(combined))
  }

  // recursively converts maps, arrays and collections into Scala maps and arrays
  private def toMarshallableValue(x: Any): Any = {
    x match {
      case map0: java.util.Map[_, _] =>
        // Keys are converted as well as values. If two converted keys are equal, toMap keeps the
        // later entry.
        map0.asScala.view.map { case (k, v) => toMarshallableValue(k) -> toMarshallableValue(v) }.toMap
      case a: java.sql.Array =>
        // Reads the element array out of the JDBC array value and converts each element.
        a.getArray.asInstanceOf[Array[AnyRef]].map(toMarshallableValue)
      case a: Array[_] =>
        a.map(toMarshallableValue)
      case a: scala.collection.Iterable[_] =>
        a.iterator.map(toMarshallableValue).toArray
      case a: java.util.Collection[_] =>
        a.asScala.iterator.map(toMarshallableValue).toArray
      case _ =>
        x
    }
  }

  private def entryUpdateColumns: util.Map[String, Object] = {
    val extra = new util.LinkedHashMap[String, Object]
    // Lists every field key in the map's own iteration order, for example "id,name". It is
    // computed from fields only, so `_update_columns_` and `_delete_flag_` never appear in the
    // list.
    extra.put("_update_columns_", fields.keySet.asScala.mkString(","))
    extra
  }

  def toJsonWithUpdateColumns: String = {
    val combined: util.LinkedHashMap[String, Object] = new util.LinkedHashMap[String, Object](fields)
    combined.putAll(entryUpdateColumns)
    combined.putAll(entryDeleteFlag)
    // Unlike toJson, the nested values are not passed through toMarshallableValue before
    // serialization.
    JsonUtils.toJson(combined)
  }

  /**
   * Builds the whole JSON body, so logging a record costs as much as calling toJson.
   */
  override def toString(): String = dbTable + " > " + opKind + toJson

  def getField(fieldName: String): Optional[Object] = Optional.ofNullable(fields.get(fieldName))

  /**
   * The result is in the same order as fieldNames, and a name with no entry gives null in its
   * position.
   */
  def getFields(fieldNames: Array[String]): Array[Object] = fieldNames.map(fields.get(_))
}
