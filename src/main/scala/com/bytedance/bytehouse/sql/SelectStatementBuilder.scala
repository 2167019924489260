package com.bytedance.bytehouse.sql

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.WhereClauseSetting
import com.bytedance.bytehouse.commons.{Builder0, StringOps}
import com.bytedance.bytehouse.table.QualifiedTableName

/**
 * Builds `SELECT <columns> FROM <source> [WHERE <predicate>] [SETTINGS <payload>]`.
 * The builder is mutable and reusable: a later where/whereForall replaces the previous predicate.
 */
final class SelectStatementBuilder extends Builder0[String] {

  private var selected: String = "*"
  private var source: String = _
  private var whereClause: WhereClauseSetting = WhereClauseSetting.Nil
  private var settingsPayload: String = ""

  def select(expr: String): this.type = { selected = expr; this }

  /** Columns are back-quoted if not yet; no columns select `*`. */
  def select(columns: Array[String]): this.type =
    select(if (columns.isEmpty) "*" else columns.map(_.backQuotedIfNot).mkString(", "))

  def from(dbTable: QualifiedTableName): this.type = { source = dbTable.toString; this }

  def from(dbName: String, tableName: String): this.type = from(QualifiedTableName(dbName, tableName))

  /** A table of the connection's current database. */
  def from(tableName: String): this.type = { source = tableName.backQuotedIfNot; this }

  def where(predicate: String): this.type = { whereClause = WhereClauseSetting(predicate); this }

  /** All predicates must hold. */
  def whereForall(predicates: Seq[String]): this.type = where(predicates.mkString(" AND "))

  /** Settings payload such as `max_threads = 2`; an empty payload leaves the clause out. */
  def settings(payload: String): this.type = { settingsPayload = payload; this }

  override def build(): String = {
    Seq(s"SELECT $selected FROM $source", whereClause.toClause, if (settingsPayload.nonBlank) s"SETTINGS $settingsPayload" else "")
      .filter(_.nonEmpty)
      .mkString(" ")
  }
}
