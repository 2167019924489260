package com.bytedance.bytehouse.clickhouse

import scala.collection.immutable.ListSet
import scala.util.matching.Regex

import com.bytedance.bytehouse.clickhouse.functions._
import com.bytedance.bytehouse.commons.RegexUtils
import com.bytedance.bytehouse.expr4s.Expr

/**
 * ClickHouse expressions (sharding, grouping and partition keys) evaluated on the client, and the
 * column names they read.
 */
object ClickHouseExpr {

  private val EmptyCallPattern = """[a-zA-Z_]\w*\s*\(\s*\)""".r

  /**
   * Builds the expression with the given column names as variables and the ClickHouse functions.
   * Back quotes are dropped. A function takes one fixed number of arguments, so xxHash64 and
   * xxHash64V2 take as many as their first call in the expression has.
   */
  def buildFor(expression: String, variableNames: Set[String]): Expr = {
    val expr = expression.replace("`", "")
    Expr.builder(expr)
      .withVariables(variableNames.toSeq: _*)
      .withCustomFunctions(IntHash64, AssumeNotNull, Tuple)
      .withCustomFunctions(new XxHash64(0L, arityOf(expr, XxHash64.name)), new XxHash64V2(0L, arityOf(expr, XxHash64V2.name)))
      .withCustomFunctions(ToFormattedTimestamp.allVariants: _*)
      .build()
  }

  /**
   * The column names an expression reads, without back quotes, in the order they first appear. A
   * call without arguments such as `tuple()` reads none.
   */
  def extractVariables(expr: String): Set[String] = {
    val names = RegexUtils.extractVariables(EmptyCallPattern.replaceAllIn(expr, "0"))
    ListSet.from(names.toSeq.sortBy(name => s"(?<![\\w`])${Regex.quote(name)}(?![\\w`])".r.findFirstMatchIn(expr).fold(-1)(_.start))
      .map(_.stripPrefix("`").stripSuffix("`")))
  }

  /**
   * Number of arguments of the first call of the function in the expression, 1 if it is not called.
   */
  private def arityOf(expr: String, funcName: String): Int =
    s"\\b${Regex.quote(funcName)}\\s*\\(".r.findFirstMatchIn(expr).fold(1) { m =>
      val rest = expr.substring(m.end)
      // depth after each char, 0 right after the closing parenthesis of the call
      val depths = rest.scanLeft(1)((depth, c) => if (c == '(') depth + 1 else if (c == ')') depth - 1 else depth)
      val args = rest.take(depths.indexOf(0) - 1)
      if (args.isBlank) 0 else 1 + args.indices.count(i => args(i) == ',' && depths(i + 1) == 1)
    }
}
