/*
 * Copies fields of a Flink `RowData` into the parameters of a JDBC `PreparedStatement`, one typed
 * setter per column type. Each type has two overloads: one reads an explicit field position, and
 * the other reads field `parameterIndex - 1`, because JDBC parameters count from 1 and row fields
 * from 0. Decimal, string, bytes, date, time and timestamp values are converted through
 * `RowFieldGetter` before being set. `SequenceAssigner` records setters in call order and then
 * binds them to consecutive parameter indexes in one `apply`.
 */
package com.bytedance.bytehouse.flink.table.jdbc

import com.bytedance.bytehouse.flink.table.util.RowFieldGetter
import org.apache.flink.table.data.RowData

import java.sql.PreparedStatement

object JdbcStatementRowAssigner {

  def assignBoolean(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData, fieldPos: Int): Unit = {
    stmt.setBoolean(parameterIndex, rowData.getBoolean(fieldPos))
  }

  def assignBoolean(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData): Unit = {
    // Parameter 1 reads field 0, so parameter 3 reads field 2. The other short overloads below use
    // the same mapping.
    assignBoolean(stmt, parameterIndex, rowData, parameterIndex - 1)
  }

  def assignLong(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData, fieldPos: Int): Unit = {
    stmt.setLong(parameterIndex, rowData.getLong(fieldPos))
  }

  def assignLong(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData): Unit = {
    assignLong(stmt, parameterIndex, rowData, parameterIndex - 1)
  }

  def assignInt(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData, fieldPos: Int): Unit = {
    stmt.setInt(parameterIndex, rowData.getInt(fieldPos))
  }

  def assignInt(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData): Unit = {
    assignInt(stmt, parameterIndex, rowData, parameterIndex - 1)
  }

  def assignShort(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData, fieldPos: Int): Unit = {
    stmt.setShort(parameterIndex, rowData.getShort(fieldPos))
  }

  def assignShort(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData): Unit = {
    assignShort(stmt, parameterIndex, rowData, parameterIndex - 1)
  }

  def assignByte(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData, fieldPos: Int): Unit = {
    stmt.setByte(parameterIndex, rowData.getByte(fieldPos))
  }

  def assignByte(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData): Unit = {
    assignByte(stmt, parameterIndex, rowData, parameterIndex - 1)
  }

  def assignDouble(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData, fieldPos: Int): Unit = {
    stmt.setDouble(parameterIndex, rowData.getDouble(fieldPos))
  }

  def assignDouble(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData): Unit = {
    assignDouble(stmt, parameterIndex, rowData, parameterIndex - 1)
  }

  def assignFloat(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData, fieldPos: Int): Unit = {
    stmt.setFloat(parameterIndex, rowData.getFloat(fieldPos))
  }

  def assignFloat(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData): Unit = {
    assignFloat(stmt, parameterIndex, rowData, parameterIndex - 1)
  }

  /**
   * Precision and scale are passed to `RowFieldGetter.getBigDecimal` to rebuild the value from the
   * row, and the result is bound with `setBigDecimal`.
   */
  def assignBigDecimal(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData, fieldPos: Int, precision: Int, scale: Int): Unit = {
    stmt.setBigDecimal(parameterIndex, RowFieldGetter.getBigDecimal(rowData, fieldPos, precision, scale))
  }

  def assignBigDecimal(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData, precision: Int, scale: Int): Unit = {
    assignBigDecimal(stmt, parameterIndex, rowData, parameterIndex - 1, precision, scale)
  }

  def assignString(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData, fieldPos: Int): Unit = {
    stmt.setString(parameterIndex, RowFieldGetter.getString(rowData, fieldPos))
  }

  def assignString(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData): Unit = {
    assignString(stmt, parameterIndex, rowData, parameterIndex - 1)
  }

  def assignBytes(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData, fieldPos: Int): Unit = {
    stmt.setBytes(parameterIndex, RowFieldGetter.getBytes(rowData, fieldPos))
  }

  def assignBytes(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData): Unit = {
    assignBytes(stmt, parameterIndex, rowData, parameterIndex - 1)
  }

  def assignDate(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData, fieldPos: Int): Unit = {
    stmt.setDate(parameterIndex, RowFieldGetter.getDate(rowData, fieldPos))
  }

  def assignDate(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData): Unit = {
    assignDate(stmt, parameterIndex, rowData, parameterIndex - 1)
  }

  def assignTime(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData, fieldPos: Int): Unit = {
    stmt.setTime(parameterIndex, RowFieldGetter.getTime(rowData, fieldPos))
  }

  def assignTime(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData): Unit = {
    assignTime(stmt, parameterIndex, rowData, parameterIndex - 1)
  }

  def assignTimestamp(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData, fieldPos: Int, precision: Int): Unit = {
    // Precision is passed to the getter so it can read the timestamp field at that precision.
    stmt.setTimestamp(parameterIndex, RowFieldGetter.getTimestamp(rowData, fieldPos, precision))
  }

  def assignTimestamp(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData, precision: Int): Unit = {
    assignTimestamp(stmt, parameterIndex, rowData, parameterIndex - 1, precision)
  }

  def assignTimestampWithLocalTimeZone(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData, fieldPos: Int, precision: Int): Unit = {
    // The local-time-zone value is also bound with plain `setTimestamp`; only the getter differs
    // from `assignTimestamp`.
    stmt.setTimestamp(parameterIndex, RowFieldGetter.getTimestampWithLocalTimeZone(rowData, fieldPos, precision))
  }

  def assignTimestampWithLocalTimeZone(stmt: PreparedStatement, parameterIndex: Int, rowData: RowData, precision: Int): Unit = {
    assignTimestampWithLocalTimeZone(stmt, parameterIndex, rowData, parameterIndex - 1, precision)
  }

  /**
   * Starts a builder with no setters. At least one `setX` call is needed before `apply`, or its
   * `require` throws an `IllegalArgumentException`.
   */
  def assign(stmt: PreparedStatement, rowData: RowData): SequenceAssigner = {
    new SequenceAssigner(stmt, rowData, Nil)
  }

  /**
   * Instances are immutable, because each `setX` returns a new assigner with one more setter. A
   * partly built chain can therefore be kept and extended in different ways without the branches
   * affecting each other.
   */
  final class SequenceAssigner(stmt: PreparedStatement, rowData: RowData, assigners: Seq[(PreparedStatement, Int, RowData) => Unit]) {
    def apply(startIndex: Int): Unit = {
      // `startIndex` must be between 1 and the number of setters. With two setters, `apply(3)`
      // fails even though parameter 3 might exist on the statement.
      require(0 < startIndex && startIndex <= assigners.size)
      // Pairs the n-th recorded setter with index `startIndex + n`. Each setter also derives its
      // field from that index, so with three setters `apply(2)` binds parameters 2, 3 and 4 from
      // fields 1, 2 and 3.
      assigners.zip(startIndex until startIndex + assigners.size).foreach { case (f, i) => f(stmt, i, rowData) }
    }

    def apply(): Unit = {
      apply(1)
    }

    /**
     * Appends at the end, so the order of `setX` calls is the order of parameters.
     */
    private def set(f: (PreparedStatement, Int, RowData) => Unit): SequenceAssigner = {
      new SequenceAssigner(stmt, rowData, assigners :+ f)
    }

    def setBoolean(): SequenceAssigner = {
      // The expected function type has three arguments, so this selects the overload that derives
      // the field from the parameter index.
      set(assignBoolean)
    }

    def setLong(): SequenceAssigner = {
      set(assignLong)
    }

    def setInt(): SequenceAssigner = {
      set(assignInt)
    }

    def setShort(): SequenceAssigner = {
      set(assignShort)
    }

    def setByte(): SequenceAssigner = {
      set(assignByte)
    }

    def setDouble(): SequenceAssigner = {
      set(assignDouble)
    }

    def setFloat(): SequenceAssigner = {
      set(assignFloat)
    }

    def setBigDecimal(precision: Int, scale: Int): SequenceAssigner = {
      // Fixing precision and scale leaves three open arguments, which resolves to the
      // five-argument overload that derives the field position.
      set(assignBigDecimal(_, _, _, precision, scale))
    }
    def setBigDecimal(precision: Int): SequenceAssigner = {
      // With only precision given, scale defaults to 0, so `setBigDecimal(12)` reads the field as
      // precision 12, scale 0.
      setBigDecimal(precision, 0)
    }
    def setBigDecimal(): SequenceAssigner = {
      // With no arguments, the decimal is read as precision 10, scale 0.
      setBigDecimal(10)
    }

    def setString(): SequenceAssigner = {
      set(assignString)
    }

    def setBytes(): SequenceAssigner = {
      set(assignBytes)
    }

    def setDate(): SequenceAssigner = {
      set(assignDate)
    }

    def setTime(): SequenceAssigner = {
      set(assignTime)
    }

    def setTimestamp(precision: Int): SequenceAssigner = {
      // Fixing the precision leaves the three-argument shape that `set` expects, so the field
      // again comes from `parameterIndex - 1`.
      set(assignTimestamp(_, _, _, precision))
    }
    def setTimestamp(): SequenceAssigner = {
      // Defaults to precision 6 when none is given.
      setTimestamp(6)
    }

    def setTimestampWithLocalTimeZone(precision: Int): SequenceAssigner = {
      set(assignTimestampWithLocalTimeZone(_, _, _, precision))
    }

    def setTimestampWithLocalTimeZone(): SequenceAssigner = {
      // Defaults to precision 6, the same default as `setTimestamp()`.
      setTimestampWithLocalTimeZone(6)
    }
  }
}
