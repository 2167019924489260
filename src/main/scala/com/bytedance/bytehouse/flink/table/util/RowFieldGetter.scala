package com.bytedance.bytehouse.flink.table.util

import com.bytedance.bytehouse.commons.DateUtils
import org.apache.flink.table.data.RowData

import java.sql.{Time, Timestamp}
import java.time.LocalTime

/**
 * Reads one field of a RowData as a JDBC-ready value; every getter returns null for a null field.
 */
object RowFieldGetter {

  @inline private def nullOr[T >: Null](rowData: RowData, pos: Int)(get: => T): T =
    if (rowData.isNullAt(pos)) null else get

  def getBoolean(rowData: RowData, pos: Int): java.lang.Boolean = nullOr[java.lang.Boolean](rowData, pos)(rowData.getBoolean(pos))

  def getByte(rowData: RowData, pos: Int): java.lang.Byte = nullOr[java.lang.Byte](rowData, pos)(rowData.getByte(pos))

  def getShort(rowData: RowData, pos: Int): java.lang.Short = nullOr[java.lang.Short](rowData, pos)(rowData.getShort(pos))

  def getInt(rowData: RowData, pos: Int): Integer = nullOr[Integer](rowData, pos)(rowData.getInt(pos))

  def getLong(rowData: RowData, pos: Int): java.lang.Long = nullOr[java.lang.Long](rowData, pos)(rowData.getLong(pos))

  def getFloat(rowData: RowData, pos: Int): java.lang.Float = nullOr[java.lang.Float](rowData, pos)(rowData.getFloat(pos))

  def getDouble(rowData: RowData, pos: Int): java.lang.Double = nullOr[java.lang.Double](rowData, pos)(rowData.getDouble(pos))

  def getString(rowData: RowData, pos: Int): String = nullOr[String](rowData, pos)(rowData.getString(pos).toString)

  def getBytes(rowData: RowData, pos: Int): Array[Byte] = nullOr[Array[Byte]](rowData, pos)(rowData.getBinary(pos))

  def getBigDecimal(rowData: RowData, pos: Int, precision: Int, scale: Int): java.math.BigDecimal =
    nullOr[java.math.BigDecimal](rowData, pos)(rowData.getDecimal(pos, precision, scale).toBigDecimal)

  /**
   * Flink keeps a DATE as days since epoch.
   */
  def getDate(rowData: RowData, pos: Int): java.sql.Date =
    nullOr[java.sql.Date](rowData, pos)(DateUtils.epochDaysToSqlDate(rowData.getInt(pos)))

  /**
   * Flink keeps a TIME as milliseconds of day; java.sql.Time holds whole seconds only.
   */
  def getTime(rowData: RowData, pos: Int): Time =
    nullOr[Time](rowData, pos)(Time.valueOf(LocalTime.ofNanoOfDay(rowData.getInt(pos) * 1000000L)))

  /**
   * The wall-clock time is kept as is.
   */
  def getTimestamp(rowData: RowData, pos: Int, precision: Int): Timestamp =
    nullOr[Timestamp](rowData, pos)(rowData.getTimestamp(pos, precision).toTimestamp)

  /**
   * A TIMESTAMP_LTZ value is an instant, shown in the JVM's time zone.
   */
  def getTimestampWithLocalTimeZone(rowData: RowData, pos: Int, precision: Int): Timestamp =
    nullOr[Timestamp](rowData, pos)(Timestamp.from(rowData.getTimestamp(pos, precision).toInstant))
}
