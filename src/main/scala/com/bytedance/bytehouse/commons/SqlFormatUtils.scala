package com.bytedance.bytehouse.commons

import java.util.regex.Pattern

import com.bytedance.bytehouse.commons.ChainingOps._

trait SqlFormatUtils {

  import SqlFormatUtils._

  /**
   * Returns whether quoting for the value string will be skipped or not.
   *
   * @param s a value string
   * @return true if quoting will be skipped
   */
  def skipsQuotingForValue(s: String): Boolean = patternGenericFunction matcher s matches

  final protected implicit class SeqStringOps(xs: Seq[String]) {

    def withIndent(indentSize: Int): Seq[String] = {
      // A zero or negative indentSize yields an empty indent, so the strings come back unchanged.
      Seq.fill(indentSize)(" ").mkString.pipe { indent => xs.map(indent + _) }
    }

    def withBackQuoted: Seq[String] = {
      xs.map { // Does not apply quoting when the string represents a function
        case s if skipsQuotingForValue(s) => s
        case s => s.backQuotedIfNot
      }
    }
  }
}

object SqlFormatUtils {

  /**
   * Compiled once here so every quoting check reuses the same pattern.
   */
  private val patternGenericFunction: Pattern = RegexUtils.matchGenericFunction.r.pattern
}
