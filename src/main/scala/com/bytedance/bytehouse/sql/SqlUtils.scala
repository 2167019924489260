package com.bytedance.bytehouse.sql

object SqlUtils {

  /** SQL expression (unescaped literal string) */
  final class Expression(expr: String) {
    override def toString: String = expr
  }
  /**
   * Wrapping text here makes literalValueOf emit it unquoted and unescaped.
   */
  def expr(expression: String): Expression = new Expression(expression)

  /** Value to literal string */
  def literalValueOf(x: Any): String = {
    x match {
      case null => "null"
      // None and Some(null) both give "null".
      case o: Option[_] => o.map(literalValueOf).getOrElse("null")
      case b: java.lang.Boolean => if (b) "true" else "false"
      case b: Boolean => if (b) "true" else "false"
      case e: Expression => e.toString
      case _: Number => x.toString
      case l: Long => l.toString
      case i: Int => i.toString
      case d: Double => d.toString
      case f: Float => f.toString
      // Timestamp's text form, quoted.
      case t: java.time.LocalDateTime => s"'${java.sql.Timestamp.valueOf(t)}'"
      // Other values are quoted with quotes and backslashes escaped: it's becomes 'it''s'.
      case _ => s"'${escape(x.toString)}'"
    }
  }

  /** Escape backslashes and single quotes when converting Scala string to SQL */
  private def escape(s: String) = s.replace("\\", "\\\\").replace("'", "''")
}
