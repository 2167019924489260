/*
 * Carries either a DDL statement or a Flink RowData, tagged with the database and table it belongs
 * to, so both kinds can flow through one RowData-typed stream. Every RowData method forwards to
 * the wrapped row. Two mutable side values ride along with each instance: a bucket id and a
 * comma-joined list of update columns.
 */
package com.bytedance.bytehouse.flink.table.data

import java.util

import com.bytedance.bytehouse.commons.atomic.{Atomic, AtomicInt, AtomicRef}
import com.bytedance.bytehouse.sql.{Ddl, DdlType}
import com.bytedance.bytehouse.table.QualifiedTableName
import org.apache.flink.table.data.{ArrayData, DecimalData, MapData, RawValueData, RowData, StringData, TimestampData}
import org.apache.flink.types.RowKind

import scala.collection.JavaConverters.collectionAsScalaIterableConverter
import scala.util.hashing.MurmurHash3

final case class RichRowData(database: String, tableName: String, payload: Either[Ddl, RowData]) extends RowData {

  def this(database: String, tableName: String, row: RowData) {
    this(database, tableName, Right(row))
  }

  def this(database: String, tableName: String, ddl: Ddl) {
    this(database, tableName, Left(ddl))
  }

  /**
   * Builds the Ddl from raw text for the same database and table, with its type taken from
   * DdlType.parse on that text.
   */
  def this(database: String, tableName: String, ddl: String) {
    this(database, tableName, Ddl(database, tableName, ddl, DdlType.parse(ddl)))
  }

  /**
   * -1 means no bucket id has been provided. It is held in an Atomic so it can be set after
   * construction.
   */
  private val providedBucketId: AtomicInt = Atomic(-1)
  private val updateColumns: AtomicRef[String] = Atomic("")

  def setProvidedBucketId(bucketId: Int): Unit = {
    providedBucketId.set(bucketId)
  }

  def getProvidedBucketId: Int = {
    providedBucketId()
  }

  def setUpdateColumns(colNames: Array[String]): Unit = {
    setUpdateColumns(colNames.mkString(","))
  }

  def setUpdateColumns(colNames: util.Collection[String]): Unit = {
    setUpdateColumns(colNames.asScala)
  }

  /**
   * Joins the names with bare commas, e.g. Seq("a", "b") becomes "a,b". Empty input gives "",
   * which matches the initial value.
   */
  def setUpdateColumns(colNames: TraversableOnce[String]): Unit = {
    setUpdateColumns(colNames.mkString(","))
  }

  def setUpdateColumns(colNamesLiteral: String): Unit = {
    updateColumns.set(colNamesLiteral)
  }

  def getUpdateColumns: String = {
    updateColumns()
  }

  def isDdl: Boolean = payload.isLeft

  def qualifiedTableName: QualifiedTableName = QualifiedTableName(database, tableName)

  override def toString(): String = {
    val metaInfo = s"$database.$tableName"

    payload match {
      case Right(rowData) =>
        s"$metaInfo > ROW: $rowData"
      case Left(ddl) =>
        s"$metaInfo > DDL: $ddl"
    }
  }

  override def equals(obj: Any): Boolean = obj match {
    // Equality covers only database, tableName and payload; the bucket id and update columns are
    // never compared.
    case other: RichRowData => (other.database, other.tableName, other.payload) == (database, tableName, payload)
    case _ => false
  }

  /**
   * A case class product holds only constructor fields, so the hash covers database, tableName and
   * payload, consistent with equals.
   */
  override def hashCode(): Int = MurmurHash3.productHash(this)

  /**
   * Throws NoSuchElementException when the payload is a row, so check isDdl first.
   */
  def ddl: Ddl = payload.left.get

  /**
   * Throws NoSuchElementException when the payload is a DDL.
   */
  def rowData: RowData = payload.right.get

  /**
   * This and every RowData method below go through rowData, so each one throws on a DDL payload.
   */
  override def getArity(): Int = rowData.getArity

  override def getRowKind(): RowKind = rowData.getRowKind

  override def setRowKind(kind: RowKind): Unit = rowData.setRowKind(kind)

  override def isNullAt(pos: Int): Boolean = rowData.isNullAt(pos)

  override def getBoolean(pos: Int): Boolean = rowData.getBoolean(pos)

  override def getByte(pos: Int): Byte = rowData.getByte(pos)

  override def getShort(pos: Int): Short = rowData.getShort(pos)

  override def getInt(pos: Int): Int = rowData.getInt(pos)

  override def getLong(pos: Int): Long = rowData.getLong(pos)

  override def getFloat(pos: Int): Float = rowData.getFloat(pos)

  override def getDouble(pos: Int): Double = rowData.getDouble(pos)

  override def getString(pos: Int): StringData = rowData.getString(pos)

  override def getDecimal(pos: Int, precision: Int, scale: Int): DecimalData = rowData.getDecimal(pos, precision, scale)

  override def getTimestamp(pos: Int, precision: Int): TimestampData = rowData.getTimestamp(pos, precision)

  override def getRawValue[T](pos: Int): RawValueData[T] = rowData.getRawValue(pos)

  override def getBinary(pos: Int): Array[Byte] = rowData.getBinary(pos)

  override def getArray(pos: Int): ArrayData = rowData.getArray(pos)

  override def getMap(pos: Int): MapData = rowData.getMap(pos)

  override def getRow(pos: Int, numFields: Int): RowData = rowData.getRow(pos, numFields)
}
