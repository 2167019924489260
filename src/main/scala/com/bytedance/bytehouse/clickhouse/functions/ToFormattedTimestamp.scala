/*
 * Formats a java.util.Date as a numeric date string using a fixed SimpleDateFormat pattern. Each
 * object sets the function name and pattern, and allVariants lists both objects.
 */
package com.bytedance.bytehouse.clickhouse.functions

import java.text.SimpleDateFormat
import java.util.Date

import com.bytedance.bytehouse.expr4s.FunctionExpr

sealed abstract class ToFormattedTimestamp(funcName: String, pattern: String) extends FunctionExpr(funcName) {

  private val dateFormat = new SimpleDateFormat(pattern)

  override def applyToAny(args: Any*): String =
    args(0) match {
      case x: Date => apply(x)
      case arg =>
        throw new IllegalArgumentException(
          s"Unsupported input type for ${this.getClass.getSimpleName}: ${arg.getClass.getName}"
        )
    }

  def apply(x: Date): String =
    // SimpleDateFormat is not thread-safe, so each instance locks its one shared formatter. Output
    // follows the JVM default time zone.
    dateFormat.synchronized { dateFormat.format(x) }

  override type ReturnType = String
}

object ToFormattedTimestamp {
  val allVariants: Seq[ToFormattedTimestamp] = Seq(ToYyyyMm, ToYyyyMmDd)
}

object ToYyyyMm   extends ToFormattedTimestamp("toYYYYMM", "yyyyMM")

object ToYyyyMmDd extends ToFormattedTimestamp("toYYYYMMDD", "yyyyMMdd")
