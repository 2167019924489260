package com.bytedance.bytehouse.clickhouse

import java.util.Optional

import scala.util.matching.Regex

import com.bytedance.bytehouse.clickhouse.AbstractClickHouseTableDdlInfo._

trait SupportedDdlClauseClusterBy {
  self: AbstractClickHouseTableDdlInfo =>

  @transient
  final lazy val (
    clauseClusterBy: String,
    isClusterByExplicitExpression: Boolean,
    exprClusterBy: String,
    numBuckets: Int) =
    // Only the first CLUSTER BY match in allClauses is used. The lazy (.+?) stops the expression
    // at the first "INTO n BUCKETS".
    SupportedDdlClauseClusterBy.clusterByClausePattern.findFirstMatchIn(allClauses) match {
      case Some(m) =>
        (
          m.group(0): String, // The whole CLUSTER BY clause
          Option(m.group(1)).isDefined: Boolean, // whether uses optional keyword EXPRESSION
          m.group(2): String, // The expr in CLUSTER BY clause
          m.group(3).toInt: Int) // The number of buckets specified by INTO x BUCKETS
      // No clause yields empty strings and numBuckets = -1.
      case None => ("", false, "", -1)
    }

  @transient
  final lazy val colNamesClusterBy: Array[String] = ClickHouseExpr.extractVariables(exprClusterBy).toArray

  @transient
  final lazy val optionalClauseClusterBy: Optional[String] = clauseClusterBy

  @transient
  final lazy val optionalExprClusterBy: Optional[String] = exprClusterBy

  @transient
  final lazy val optionalColNamesClusterBy: Optional[String] = colNamesClusterBy
}

object SupportedDdlClauseClusterBy {
  /**
   * CLUSTER BY
   * [EXPRESSION] <sharding key expr> INTO <some integer> BUCKETS
   */
  val clusterByClausePattern: Regex =
    """(?i)\bCLUSTER\s+BY\s+(EXPRESSION\s+)?(?-i)(.+?)\s+(?i)INTO\s+(\d+)\s+BUCKETS\b(?-i)""".r
}
