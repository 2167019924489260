/*
 * Gives each shard's lazy connection a LazyPreparedStatement built from the same statement
 * description, so every shard gets its own prepared copy of one SQL text, and a shard never used
 * prepares nothing.
 */
package com.bytedance.bytehouse.jdbc

import java.sql.Driver

import com.bytedance.bytehouse.commons.net.SchemedNetAddress

import scala.reflect.ClassTag

/** One lazy prepared statement of stmt per shard. */
abstract class JdbcPreparedStatementOctopus[+T <: Driver: ClassTag](stmt: JdbcPreparedStatement,
                                                                    getShardUrls: () => Seq[SchemedNetAddress],
                                                                    jdbcConfig: JdbcOctopus.Config)
  extends JdbcOctopus[LazyPreparedStatement, T](getShardUrls, jdbcConfig) {
  override protected def muscleOf(conn: LazyConnection): LazyPreparedStatement = new LazyPreparedStatement(conn, stmt)
}
