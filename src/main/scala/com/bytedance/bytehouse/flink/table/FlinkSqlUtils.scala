/*
 * Builds Flink SQL text: it decides which values and data type names can be written without
 * quotes, and it assembles CREATE TABLE and EXECUTE STATEMENT SET statements. A value skips
 * quoting if it is a current date or time function name or an ARRAY[ or MAP[ literal; otherwise
 * the base class decides. The transient lazy sets are built on first use.
 */
package com.bytedance.bytehouse.flink.table

import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.functions.BuiltInFunctionDefinitions.{CURRENT_DATE, CURRENT_TIME, CURRENT_TIMESTAMP}
import com.google.common.base.CaseFormat.{LOWER_CAMEL, UPPER_UNDERSCORE}

import com.bytedance.bytehouse.commons.Implicits.RegexOps
import com.bytedance.bytehouse.commons.StringCaseFormatUtils
import com.bytedance.bytehouse.commons.StringOps
import com.bytedance.bytehouse.table.SqlUtilsBase

object FlinkSqlUtils extends SqlUtilsBase {

  // Built-in function names, turned from lowerCamel into UPPER_UNDERSCORE form
  @transient
  private lazy val supportedStandaloneFunctions = Set(
    CURRENT_DATE, CURRENT_TIME, CURRENT_TIMESTAMP
  ).map(_.getName)
    .map(StringCaseFormatUtils.convert(_).from(LOWER_CAMEL).to(UPPER_UNDERSCORE))

  @transient
  private lazy val quotationFreeValuePatterns = Seq("ARRAY\\[.*]".r, "MAP\\[.*]".r)

  /**
   * The checks run in order, so the base rule is consulted only when neither the function names
   * nor the collection patterns apply.
   */
  override def skipsQuotingForValue(s: String): Boolean = {
    supportedStandaloneFunctions(s) ||
      quotationFreeValuePatterns.exists(_.matches(s)) ||
      super.skipsQuotingForValue(s)
  }

  def skipsQuotingForDataType(s: String): Boolean = {
    quotationFreeDataTypes(s)
  }

  @transient
  private lazy val quotationFreeDataTypes = {
    Set(
      DataTypes.TINYINT(), DataTypes.SMALLINT(), DataTypes.INT(), DataTypes.BIGINT(),
      DataTypes.DOUBLE(), DataTypes.FLOAT()
    ).map(_.toString)
  }

  def sqlCreateTable(
    tableName: String,
    columns: Seq[String],
    primaryKey: Seq[String],
    isPartitionable: Boolean,
    partitionedBy: Seq[String],
    connectorConfigs: Seq[String]
  ): String = {
    def colNamesSetting(colNames: Seq[String]) = {
      colNames
        .map(_.backQuotedIfNot)
        .mkString("(", ",", ")")
    }

    // A non-empty key appends a constraint entry; for example, Seq("id") adds PRIMARY KEY with id
    // back-quoted, followed by NOT ENFORCED.
    val extendedColumns = columns ++
      (if (primaryKey.nonEmpty)
        Seq(s"PRIMARY KEY ${colNamesSetting(primaryKey)} NOT ENFORCED")
      else Seq())

    val clausePartitionedBy = {
      // The single space keeps ")" and "WITH" apart when there is no partition clause.
      if (!isPartitionable || partitionedBy.isEmpty) " " else {
        s"\nPARTITIONED BY ${colNamesSetting(partitionedBy)}\n"
      }
    }

    s"""CREATE TABLE ${tableName.backQuoted} (
       |${extendedColumns.withIndent(2).mkString(",\n")}
       |)${clausePartitionedBy}WITH (
       |${connectorConfigs.withIndent(2).mkString(",\n")}
       |)""".stripMargin
  }

  def sqlExecuteStatementSet(stmtSet: Array[String]): String = {
    // mkString ends each statement with ";" and separates statements with a blank line; an empty
    // array still yields a lone ";".
    s"""EXECUTE STATEMENT SET
       |BEGIN
       |${stmtSet.mkString("\n", ";\n\n", ";\n")}
       |END""".stripMargin
  }
}
