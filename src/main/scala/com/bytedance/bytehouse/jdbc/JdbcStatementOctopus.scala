/*
 * Wraps each shard's lazy connection in a LazyStatement, so every shard has its own plain
 * statement. JdbcStatementOctopusGetter is how callers obtain such a per-shard statement set for a
 * database and table name.
 */
package com.bytedance.bytehouse.jdbc

import java.sql.Driver

import com.bytedance.bytehouse.commons.net.SchemedNetAddress

import scala.reflect.ClassTag

/** One lazy statement per shard. */
abstract class JdbcStatementOctopus[+T <: Driver: ClassTag](getShardUrls: () => Seq[SchemedNetAddress],
                                                            jdbcConfig: JdbcOctopus.Config)
  extends JdbcOctopus[LazyStatement, T](getShardUrls, jdbcConfig) {
  override protected def muscleOf(conn: LazyConnection): LazyStatement = new LazyStatement(conn)
}

object JdbcStatementOctopus {
  trait JdbcStatementOctopusGetter {
    def getJdbcStatementOctopus[T <: Driver](dbName: String, tableName: String): JdbcStatementOctopus[T]
  }
}
