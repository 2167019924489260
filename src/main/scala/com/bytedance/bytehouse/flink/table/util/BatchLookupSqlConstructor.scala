/*
 * Builds one ClickHouse SELECT that looks up a whole batch of Flink key rows at once. At
 * construction, the key names are resolved to their field types, and each type is mapped to a
 * getter that reads a key field by position and renders it as a SQL literal. construct then
 * applies one of three query shapes chosen by the batch strategy: one IN list per key column, one
 * IN list of key tuples, or one SELECT per key row joined by UNION ALL. Repeated keys are merged
 * through sets, and an empty batch fails a require.
 */
package com.bytedance.bytehouse.flink.table.util

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.SettingsClauseSetting
import com.bytedance.bytehouse.commons.StringOps
import com.bytedance.bytehouse.flink.connector.clickhouse.LookupBatchStrategy
import com.bytedance.bytehouse.flink.connector.clickhouse.LookupBatchStrategy._
import com.bytedance.bytehouse.sql.SelectStatementBuilder
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.LogicalTypeRoot._
import org.apache.flink.table.types.logical.{DecimalType, LogicalType, TimestampType}
import org.apache.flink.table.types.logical.utils.LogicalTypeChecks

final class BatchLookupSqlConstructor(batchStrategy: LookupBatchStrategy,
                                      dbName: String,
                                      tableName: String,
                                      fieldNames: Array[String],
                                      fieldTypes: Array[DataType],
                                      keyNames: Array[String],
                                      settings: SettingsClauseSetting = SettingsClauseSetting.Nil)
  extends Serializable {
  // This check runs before keyTypes is built, so every index found in fieldNames is also valid in
  // fieldTypes.
  require(fieldNames.length == fieldTypes.length, "Mismatching numbers of field names (" +
    fieldNames.length + ") and " + "number of field types (" + fieldTypes.length + ")")

  /**
   * Key types follow keyNames order. For example, fieldNames (a, b, c) with keyNames (c, a) gives
   * the types of c, then a. An unknown key name fails at construction, and a repeated field name
   * resolves to its first occurrence.
   */
  private val keyTypes: Array[DataType] = keyNames.map { colName =>
    val i = fieldNames.indexOf(colName)
    if (i < 0) throw new IllegalStateException("Unknown colum name for lookup: " + colName)
    else fieldTypes(i)
  }

  /**
   * Every call to construct on this instance takes this one lock, so statements are built one at a
   * time.
   */
  private val lock: AnyRef = new Object

  /**
   * Each row must hold only the key columns, in keyNames order, because the getters read field i
   * as the i-th key.
   */
  def construct(keyRows: Traversable[RowData]): String = lock.synchronized {
    constructImpl(keyRows)
  }

  /**
   * Being transient and lazy, the strategy match is redone once after deserialization rather than
   * stored with the object.
   */
  @transient private lazy val constructImpl = batchStrategy match {
    case UnionAll =>
      constructUnionAll _
    case CompositeAssembly =>
      constructCompositeAssembly _
    case ConjunctiveAssembly =>
      constructConjunctiveAssembly _
  }

  /**
   * Example:
   * {{{
   *   SELECT value_a, value_b, value_c
   *   FROM lookup_test
   *   WHERE key_a IN (1, 2)
   *   AND key_b IN (3)
   *   AND key_c IN ('A', 'B')
   * }}}
   */
  private def constructConjunctiveAssembly(keyRows: Traversable[RowData]) = {
    require(keyRows.nonEmpty, "No key data for constructing the batch lookup SQL statement")
    sqlBuilder.where(
      keyFieldSqlStringGetters.map { case (toSqlString, i) =>
        // Values are collected per column and deduplicated, so rows (1,3,'A') and (2,3,'B') give
        // key_b IN (3). The AND of the lists also matches combinations absent from the batch, such
        // as (1,3,'B'). Set order decides the order of the listed values.
        keyRows.map(toSqlString(_, i)).toSet.mkString(StringOps(keyNames(i)).backQuotedIfNot + " IN (", ", ", ")")
      }.mkString(" AND ")
    ).build()
  }

  /**
   * Example:
   * {{{
   *   SELECT value_a, value_b, value_c
   *   FROM lookup_test
   *   WHERE (key_a, key_b, key_c) IN ((1,3,'A'), (2,3,'B'))
   * }}}
   *
   */
  private def constructCompositeAssembly(keyRows: Traversable[RowData]) = {
    require(keyRows.nonEmpty, "No key data for constructing the batch lookup SQL statement")
    // Each key row becomes a tuple literal such as (1,3,'A'), and toSet keeps only one copy of a
    // repeated tuple.
    val keyValues = keyRows.map { key =>
      keyFieldSqlStringGetters.map { case (toSqlString, i) =>
        toSqlString(key, i)
      }.mkString("(", ",", ")")
    }.toSet

    // The column tuple on the left must list the keys in the same order as the value tuples built
    // above.
    sqlBuilder.where(compositeKeyLiteral + " IN (" + keyValues.mkString(",") + ")").build()
  }

  /**
   * For keyNames key_a and key_b, this gives the two back-quoted names inside parentheses,
   * separated by ", ".
   */
  @transient private lazy val compositeKeyLiteral =
    keyNames.map(StringOps(_).backQuotedIfNot).mkString("(", ", ", ")")

  /**
   * Example:
   * {{{
   *   SELECT value_a, value_b, value_c FROM lookup_test WHERE key_a = 1 AND key_b = 3 AND key_c = 'A'
   *   UNION ALL
   *   SELECT value_a, value_b, value_c FROM lookup_test WHERE key_a = 2 AND key_b = 3 AND key_c = 'B'
   * }}}
   *
   */
  private def constructUnionAll(keyRows: Traversable[RowData]) = {
    require(keyRows.nonEmpty, "No key data for constructing the batch lookup SQL statement")
    // Each distinct key row yields its own full SELECT. Identical statements are dropped by toSet
    // before they are joined with UNION ALL.
    keyRows.map { key =>
      val predicates = keyFieldSqlStringGetters.map { case (toSqlString, i) =>
        StringOps(keyNames(i)).backQuotedIfNot + " = " + toSqlString(key, i)
      }
      sqlBuilder.synchronized {
        sqlBuilder.whereForall(predicates).build()
      }
    }.toSet.mkString(" UNION ALL ")
  }

  /**
   * This is built eagerly, so an unsupported key type throws as soon as the constructor runs. Each
   * getter is paired with its key position.
   */
  private val keyFieldSqlStringGetters =
    keyTypes.map(_.getLogicalType).map(getFieldSqlString).zipWithIndex.toVector

  /**
   * Every statement selects all fieldNames from dbName.tableName with the given settings. The
   * builder is rebuilt lazily after deserialization.
   */
  @transient private lazy val sqlBuilder = new SelectStatementBuilder()
    .select(fieldNames.map(StringOps(_).backQuotedIfNot))
    .from(dbName, tableName)
    .settings(settings.toClausePayload)

  /**
   * Parameterized types capture their precision or scale here through the curried getters, so each
   * row read only supplies the row and index.
   */
  private def getFieldSqlString(dataType: LogicalType): (RowData, Int) => String = dataType.getTypeRoot match {
    case BOOLEAN =>
      getBoolean
    case BIGINT =>
      getLong
    case INTEGER =>
      getInt
    case SMALLINT =>
      getShort
    case TINYINT =>
      getByte
    case DOUBLE =>
      getDouble
    case FLOAT =>
      getFloat
    case CHAR | VARCHAR =>
      getString
    case BINARY | VARBINARY =>
      getBinary
    case TIME_WITHOUT_TIME_ZONE =>
      getTime
    case DATE =>
      getDate
    case TIMESTAMP_WITH_TIME_ZONE | TIMESTAMP_WITH_LOCAL_TIME_ZONE =>
      val precision = LogicalTypeChecks.getPrecision(dataType)
      getTimestampWithLocalTimeZone(precision)
    case TIMESTAMP_WITHOUT_TIME_ZONE =>
      val typeInfo = dataType.asInstanceOf[TimestampType]
      val precision = typeInfo.getPrecision
      getTimestamp(precision)
    case DECIMAL =>
      val typeInfo = dataType.asInstanceOf[DecimalType]
      val precision = typeInfo.getPrecision
      val scale = typeInfo.getScale
      getBigDecimal(precision, scale)
    case _ =>
      throw new UnsupportedOperationException("Unsupported data type: " + dataType)
  }

  private def getBoolean(rowData: RowData, i: Int) =
    // Booleans are written as the numbers 1 and 0.
    if (RowFieldGetter.getBoolean(rowData, i)) "1" else "0"

  private def getLong(rowData: RowData, i: Int) =
    RowFieldGetter.getLong(rowData, i).toString

  private def getInt(rowData: RowData, i: Int) =
    RowFieldGetter.getInt(rowData, i).toString

  private def getShort(rowData: RowData, i: Int) =
    RowFieldGetter.getShort(rowData, i).toString

  private def getByte(rowData: RowData, i: Int) =
    RowFieldGetter.getByte(rowData, i).toString

  private def getDouble(rowData: RowData, i: Int) =
    RowFieldGetter.getDouble(rowData, i).toString

  private def getFloat(rowData: RowData, i: Int) =
    RowFieldGetter.getFloat(rowData, i).toString

  private def getString(rowData: RowData, i: Int) =
    StringOps(RowFieldGetter.getString(rowData, i)).singleQuoted

  private def getBinary(rowData: RowData, i: Int): String =
    // The bytes are decoded with the platform default charset before being quoted.
    StringOps(new String(RowFieldGetter.getBytes(rowData, i))) singleQuoted

  private def getTime(rowData: RowData, i: Int): String =
    StringOps(RowFieldGetter.getTime(rowData, i).toString) singleQuoted

  private def getDate(rowData: RowData, i: Int): String =
    StringOps(RowFieldGetter.getDate(rowData, i).toString) singleQuoted

  // A whole second drops the ".0" of Timestamp.toString, which a DateTime column does not parse.
  private def getTimestampWithLocalTimeZone(precision: Int)(rowData: RowData, i: Int): String =
    StringOps(RowFieldGetter.getTimestampWithLocalTimeZone(rowData, i, precision).toString.stripSuffix(".0")) singleQuoted

  private def getTimestamp(precision: Int)(rowData: RowData, i: Int): String =
    StringOps(RowFieldGetter.getTimestamp(rowData, i, precision).toString.stripSuffix(".0")) singleQuoted

  private def getBigDecimal(precision: Int, scale: Int)(rowData: RowData, i: Int): String =
    // Decimals go out as quoted strings rather than bare numeric literals.
    StringOps(RowFieldGetter.getBigDecimal(rowData, i, precision, scale).toString) singleQuoted

}
