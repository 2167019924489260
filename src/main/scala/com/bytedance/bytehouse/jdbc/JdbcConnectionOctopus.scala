/*
 * A JdbcOctopus whose per-shard value is the shard's LazyConnection itself, since muscleOf returns
 * the connection unchanged and adds no wrapper.
 */
package com.bytedance.bytehouse.jdbc

import java.sql.Driver

import com.bytedance.bytehouse.commons.net.SchemedNetAddress

import scala.reflect.ClassTag

/** One lazy connection per shard. */
abstract class JdbcConnectionOctopus[+T <: Driver: ClassTag](getShardUrls: () => Seq[SchemedNetAddress],
                                                             jdbcConfig: JdbcOctopus.Config)
  extends JdbcOctopus[LazyConnection, T](getShardUrls, jdbcConfig) {
  override protected def muscleOf(conn: LazyConnection): LazyConnection = conn
}
