/*
 * Names a table by database and table, optionally with a shard id and stride, where -1 means
 * absent. toString backquotes both names and appends shard id and stride only when the shard id is
 * set. parse accepts the two- or four-part form, with or without backticks, and strips the
 * backticks, so names are always stored unquoted.
 */
package com.bytedance.bytehouse.table

import java.lang.Integer.valueOf
import java.util.Objects.hash

import com.bytedance.bytehouse.commons.StringOps

final case class QualifiedTableName(dbName: String, tableName: String, shardId: Int = -1, stride: Int = -1) {
  // Stored names must be bare, because toString adds the backquotes itself.
  require(!dbName.isBackquoted)
  require(!tableName.isBackquoted)

  /**
   * Only shardId decides the form, e.g. ("db","t",3,2) prints as the backquoted db and t followed
   * by ".3.2".
   */
  override def toString: String = if (shardId != -1)
    s"${dbName.backQuoted}.${tableName.backQuoted}.$shardId.$stride"
  else
    s"${dbName.backQuoted}.${tableName.backQuoted}"

  override def hashCode: Int = hash(dbName, tableName, Int.box(shardId), Int.box(stride))

  override def equals(obj: Any): Boolean = obj match {
    case that: QualifiedTableName =>
      this.dbName == that.dbName &&
        this.tableName == that.tableName &&
        this.shardId == that.shardId &&
        this.stride == that.stride
    case _ => false
  }
}

object QualifiedTableName {
  /**
   * The four-part patterns are tried before the two-part ones, and each must match the whole
   * string.
   */
  private val backtickPattern = "`([^`]+)`\\.`([^`]+)`\\.([^`]+)\\.([^`]+)".r
  /**
   * Without backticks no part may contain a dot, so names with dots need the backquoted form.
   */
  private val nonBacktickPattern = "([^`.]+)\\.([^`.]+)\\.([^`.]+)\\.([^`.]+)".r
  private val backtickOriginPattern = "`([^`]+)`\\.`([^`]+)`".r
  private val nonBacktickOriginPattern = "([^`.]+)\\.([^`.]+)".r
  def parse(s: String): QualifiedTableName = s match {
    case backtickPattern(db, table, shardId, stride) =>
      // valueOf throws NumberFormatException on a non-numeric part, e.g. "db.t.x.y" matches the
      // pattern but fails here.
      QualifiedTableName(db, table, valueOf(shardId), valueOf(stride))
    case nonBacktickPattern(db, table, shardId, stride) =>
      QualifiedTableName(db, table, valueOf(shardId), valueOf(stride))
    case backtickOriginPattern(db, table) =>
      QualifiedTableName(db, table)
    case nonBacktickOriginPattern(db, table) =>
      QualifiedTableName(db, table)
    case _ =>
      throw new IllegalArgumentException(s"Failed to parse qualified table name: $s")
  }
}
