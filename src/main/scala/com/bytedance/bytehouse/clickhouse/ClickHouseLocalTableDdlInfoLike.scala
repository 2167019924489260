/*
 * Lazily pulls the PARTITION BY, ORDER BY, PRIMARY KEY and UNIQUE KEY clauses out of the
 * allClauses text of the AbstractClickHouseTableDdlInfo this trait is mixed into. Each clause is
 * matched by a regex from the companion and split into the full clause and its expression. Column
 * names are then taken from that expression with extractVariables. Being @transient lazy, nothing
 * is parsed until first read, and after deserialization the values are rebuilt from allClauses.
 */
package com.bytedance.bytehouse.clickhouse

import java.util.Optional

import com.bytedance.bytehouse.clickhouse.AbstractClickHouseTableDdlInfo.toOptional
import com.bytedance.bytehouse.clickhouse.ClickHouseExpr.extractVariables
import com.bytedance.bytehouse.clickhouse.ClickHouseLocalTableDdlInfoLike._

trait ClickHouseLocalTableDdlInfoLike {
  self: AbstractClickHouseTableDdlInfo =>

  /**
   * Only the first match counts. group(0) is the whole clause with its keyword and group(1) just
   * the expression, so 'PARTITION BY toYYYYMM(dt)' gives ('PARTITION BY toYYYYMM(dt)',
   * 'toYYYYMM(dt)'). With no match both parts are empty strings.
   */
  @transient final lazy val (clausePartitionBy: String, exprPartitionBy: String) =
    partitionByClausePattern.findFirstMatchIn(allClauses) match {
      case Some(m) => (m.group(0), m.group(1))
      case None => ("", "")
    }
  /**
   * Reads exprPartitionBy, so an absent clause hands extractVariables the empty string.
   */
  @transient final lazy val colNamesPartitionBy: Array[String] = extractVariables(exprPartitionBy).toArray

  @transient final lazy val (clauseOrderBy: String, exprOrderBy: String) =
    orderByClausePattern.findFirstMatchIn(allClauses) match {
      case Some(m) => (m.group(0), m.group(1))
      case None => ("", "")
    }
  @transient final lazy val colNamesOrderBy: Array[String] = extractVariables(exprOrderBy).toArray

  @transient final lazy val (clausePrimaryKey: String, exprPrimaryKey: String) =
    primaryKeyClausePattern.findFirstMatchIn(allClauses) match {
      case Some(m) => (m.group(0), m.group(1))
      case None => ("", "")
    }
  @transient final lazy val colNamesPrimaryKey: Array[String] = extractVariables(exprPrimaryKey).toArray

  @transient final lazy val (clauseUniqueKey: String, exprUniqueKey: String) =
    uniqueKeyClausePattern.findFirstMatchIn(allClauses) match {
      case Some(m) => (m.group(0), m.group(1))
      case None => ("", "")
    }
  @transient final lazy val colNamesUniqueKey: Array[String] = extractVariables(exprUniqueKey).toArray

  // for Java
  @transient final lazy val optionalClausePartitionBy: Optional[String] = toOptional(clausePartitionBy)
  @transient final lazy val optionalExprPartitionBy: Optional[String] = toOptional(exprPartitionBy)
  @transient final lazy val optionalColNamesPartitionBy: Optional[String] = toOptional(colNamesPartitionBy)

  @transient final lazy val optionalClausePrimaryKey: Optional[String] = toOptional(clausePrimaryKey)
  @transient final lazy val optionalExprPrimaryKey: Optional[String] = toOptional(exprPrimaryKey)
  @transient final lazy val optionalColNamesPrimaryKey: Optional[String] = toOptional(colNamesPrimaryKey)

  @transient final lazy val optionalClauseUniqueKey: Optional[String] = toOptional(clauseUniqueKey)
  @transient final lazy val optionalExprUniqueKey: Optional[String] = toOptional(exprUniqueKey)
  @transient final lazy val optionalColNamesUniqueKey: Optional[String] = toOptional(colNamesUniqueKey)
}

object ClickHouseLocalTableDdlInfoLike {

  /**
   * Only the keyword is case-insensitive, since (?-i) turns that off for the expression. The
   * expression must be f(), a bare identifier not followed by '(', a backquoted name, or an
   * optionally named parenthesized list of such items or calls whose arguments hold no ')'. For
   * example, 'ORDER BY (a, toDate(ts))' captures '(a, toDate(ts))'.
   */
  val partitionByClausePattern: scala.util.matching.Regex =
    """(?i)\bPARTITION\s+BY(?-i)\s+(\w+\(\s*\)|\w+\b(?!\()|`[^`]+`|(?:\w+)?\((?:\w+(?:\([^)]+\))?|`[^`]+`)(?:\s*,\s*(?:\w+(?:\([^)]+\))?|`[^`]+`))*\))""".r
  val orderByClausePattern: scala.util.matching.Regex =
    """(?i)\bORDER\s+BY(?-i)\s+(\w+\(\s*\)|\w+\b(?!\()|`[^`]+`|(?:\w+)?\((?:\w+(?:\([^)]+\))?|`[^`]+`)(?:\s*,\s*(?:\w+(?:\([^)]+\))?|`[^`]+`))*\))""".r
  val primaryKeyClausePattern: scala.util.matching.Regex =
    """(?i)\bPRIMARY\s+KEY(?-i)\s+(\w+\(\s*\)|\w+\b(?!\()|`[^`]+`|(?:\w+)?\((?:\w+(?:\([^)]+\))?|`[^`]+`)(?:\s*,\s*(?:\w+(?:\([^)]+\))?|`[^`]+`))*\))""".r
  val uniqueKeyClausePattern: scala.util.matching.Regex =
    """(?i)\bUNIQUE\s+KEY(?-i)\s+(\w+\(\s*\)|\w+\b(?!\()|`[^`]+`|(?:\w+)?\((?:\w+(?:\([^)]+\))?|`[^`]+`)(?:\s*,\s*(?:\w+(?:\([^)]+\))?|`[^`]+`))*\))""".r
}
