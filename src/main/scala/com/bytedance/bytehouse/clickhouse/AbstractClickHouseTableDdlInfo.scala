package com.bytedance.bytehouse.clickhouse

import java.util.Optional

import scala.language.implicitConversions

import com.bytedance.bytehouse.commons.StringOps

/**
 * A table DDL as `SHOW CREATE TABLE` gives it; subclasses and mixins read its clauses.
 */
abstract class AbstractClickHouseTableDdlInfo(val ddl: String) extends Serializable {

  /** The DDL with each run of whitespace collapsed into one space. */
  @transient lazy val singleLineDdl: String = ddl.trimExtraWhitespace

  /**
   * The part after the column list, from `ENGINE` on, so that column defaults and comments cannot
   * be taken for table clauses. The whole DDL if it names no engine.
   */
  @transient lazy val allClauses: String =
    AbstractClickHouseTableDdlInfo.enginePattern.findFirstMatchIn(singleLineDdl) match {
      case Some(m) => singleLineDdl.substring(m.start(1))
      case None => singleLineDdl
    }

  override def toString: String = s"${getClass.getSimpleName}($singleLineDdl)"
}

object AbstractClickHouseTableDdlInfo {

  private val enginePattern = """(?i)\)\s*(ENGINE\s*=)""".r

  /** Blank gives an empty Optional. */
  implicit def toOptional(s: String): Optional[String] =
    if (s == null || !s.nonBlank) Optional.empty[String] else Optional.of(s)

  /** No elements give an empty Optional; otherwise they are joined by ", ". */
  implicit def toOptional(xs: Array[String]): Optional[String] = toOptional(xs.mkString(", "))
}
