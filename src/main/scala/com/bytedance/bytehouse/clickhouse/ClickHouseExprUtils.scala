/*
 * Recognises a small set of ClickHouse expression shapes by regex: a bare or back-quoted column
 * name, a function call over names, and names joined by +. The public methods trim the input and
 * test the patterns in a fixed order. Depending on the method, they then report the function name,
 * list the operand names, or rewrite the expression with back-quoted operands. Input that matches
 * no pattern raises IllegalArgumentException. The private helpers locate the payload by the first
 * ( and the last ), so a nested call keeps its inner parentheses in the payload.
 */
package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.commons.ChainingOps._

object ClickHouseExprUtils {

  private val regexContainsPayload = """^\(.+\)$"""
  private val regexCommaSplitBetweenRawNames = """\b\s*,\s*\b"""
  /**
   * The lookarounds split only on commas that sit between a closing and an opening back quote, so
   * "`a,b`, `c`" yields "`a,b`" and "`c`".
   */
  private val regexCommaSplitBetweenBackQuotedNames = """(?<=`)\s*,\s*(?=`)"""
  private val regexPlusFunctionSplitBetweenRawNames = """\b\s*\+\s*\b"""
  private val regexPlusFunctionSplitBetweenBackquotedNames = """(?<=`)\s*\+\s*(?=`)"""
  private val regexRawName = """^[a-zA-Z_][\w_]*$"""
  private val regexBackQuotedName = """^`.+`$"""
  private val regexFunctionWithRawNames = """^[a-zA-Z_]\w*\([a-zA-Z_][\w_]*(\s*,\s*[a-zA-Z_][\w_]*)*\)$"""
  private val regexFunctionWithBackQuotedNames = """^[a-zA-Z_]\w*\(`.+`(\s*,\s*`.+`)*\)$"""
  private val regexPlusFunctionWithRawNames = """^\w*(?:\s*[+]\s*\w*)+$"""
  private val regexPlusFunctionWithBackquotedNames = """^`\w*`(?:\s*[+]\s*`\w*`)+$"""
  private val regexFunctionWithRawOrBackQuotedNames =
    """^[a-zA-Z_]\w*\(([a-zA-Z_][\w_]*|`.+`)(\s*,\s*([a-zA-Z_][\w_]*|`.+`))*\)$"""

  /**
   * Gets function name of an expression.
   *
   * {{{
   *  ClickHouseExprUtils.getFunctionName("f(x, y)") = Some("f")
   *  ClickHouseExprUtils.getFunctionName("y") = None
   * }}}
   *
   * @param expr an expression.
   */
  def getFunctionName(expr: String): Option[String] = {
    expr.trim match {
      case s if s.matches(regexRawName) => None
      case s if s.matches(regexBackQuotedName) => None
      case s if s.matches(regexFunctionWithRawNames) => Some(extractFuncName(s))
      case s if s.matches(regexFunctionWithBackQuotedNames) => Some(extractFuncName(s))
      // Mixed calls such as f(a, `b`) are accepted here, although getOperands and
      // backQuoteOperands have no branch for them and throw. Plus expressions of raw names, such
      // as a + b, match no pattern here and throw.
      case s if s.matches(regexFunctionWithRawOrBackQuotedNames) => Some(extractFuncName(s))
      case s => throw new IllegalArgumentException(s"Illegal expression: $s")
    }
  }

  /**
   * Gets an array of operands.
   *
   * {{{
   *  ClickHouseExprUtils.getOperands("y") = ["y"]
   *  ClickHouseExprUtils.getOperands("`a` + `b`") = ["a", "b"]
   *  ClickHouseExprUtils.getOperands("gcj02_to_wgs84(`longitude`, `latitude`)") = ["longitude", "latitude"]
   * }}}
   *
   * @param expr an expression.
   */
  def getOperands(expr: String): Array[String] =
    expr.trim match {
      case s if s.matches(regexRawName) => Array(s)
      case s if s.matches(regexPlusFunctionWithRawNames) => s.split(regexPlusFunctionSplitBetweenRawNames)
      // This case must stay before the back-quoted-name case, because "`a` + `b`" also matches
      // regexBackQuotedName, which would return the single operand "a` + `b".
      case s if s.matches(regexPlusFunctionWithBackquotedNames) =>
        s.split(regexPlusFunctionSplitBetweenBackquotedNames).map(removeBackQuote)
      case s if s.matches(regexBackQuotedName) => Array(removeBackQuote(s))
      case s if s.matches(regexFunctionWithRawNames) =>
        getFunctionPayload(s).split(regexCommaSplitBetweenRawNames)
      case s if s.matches(regexFunctionWithBackQuotedNames) =>
        getFunctionPayload(s).split(regexCommaSplitBetweenBackQuotedNames).map(removeBackQuote)

      case s => throw new IllegalArgumentException(s"Illegal expression: $s")
    }

  /**
   * Quotes operands of an expression with back quote.
   *
   * {{{
   *  ClickHouseExprUtils.backQuoteOperands("y") = "`y`"
   *  ClickHouseExprUtils.backQuoteOperands("`a` + `b`") = "`a` + `b`"
   *  ClickHouseExprUtils.backQuoteOperands("f(a, b)") = "f(`a`, `b`)"
   * }}}
   *
   * @param expr an expression.
   */
  def backQuoteOperands(expr: String): String = {
    expr.trim match {
      case s if s.matches(regexRawName) => s.backQuoted
      // A back-quoted plus expression such as "`a` + `b`" lands here and is returned unchanged.
      case s if s.matches(regexBackQuotedName) => s
      case s if s.matches(regexFunctionWithRawNames) =>
        modifyFunctionExpr(s, regexCommaSplitBetweenRawNames)(_.backQuoted)
      case s if s.matches(regexFunctionWithBackQuotedNames) =>
        // The operands stay as they are, but the call is rebuilt with ", " separators, so
        // "f(`a`,`b`)" becomes "f(`a`, `b`)".
        modifyFunctionExpr(s, regexCommaSplitBetweenBackQuotedNames)(x => x)
      case s if s.matches(regexPlusFunctionWithRawNames) =>
        // Spacing around + is normalised as well: "a+b" becomes "`a` + `b`".
        s.split(regexPlusFunctionSplitBetweenRawNames).map(_.backQuoted).mkString("", " + ", "")

      case s => throw new IllegalArgumentException(s"Illegal expression: $s")
    }
  }

  /**
   * True only when the whole string is wrapped in parentheses: "(a, b)" matches, while "f(a)" does
   * not because it starts with f.
   */
  def containsPayload(expr: String): Boolean =
    expr.trimExtraWhitespace.pipe(_.matches(regexContainsPayload))

  def getFunctionPayload(expr: String): String =
    // Without any parentheses both indexes are -1, so the slice runs from 0 to -1 and the result
    // is empty.
    expr.slice(expr.indexOf("(") + 1, expr.lastIndexOf(")")).trim

  private def modifyFunctionExpr(x: String, regexSplit: String)(f: String => String): String = {
    val (fName, fPayload) = unapplyFunctionString(x)
    fPayload.split(regexSplit)
      .map(f)
      .mkString(", ")
      .pipe(quotedPayload => s"$fName($quotedPayload)")
  }

  private def unapplyFunctionString(expr: String): (String, String) = {
    val idxLeftParenthesis = expr.indexOf("(")
    val idxRightParenthesis = expr.lastIndexOf(")")

    val fName = expr.slice(0, idxLeftParenthesis).trim
    val fPayload = expr.slice(idxLeftParenthesis + 1, idxRightParenthesis).trim

    (fName, fPayload)
  }

  private def extractFuncName(expr: String): String = expr.slice(0, expr.indexOf("(")).trim

  /**
   * Drops the first and last character without checking that they are back quotes.
   */
  private def removeBackQuote(x: String): String = x.slice(1, x.length - 1)

}
