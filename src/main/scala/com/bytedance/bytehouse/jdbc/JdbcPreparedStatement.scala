/*
 * Says how to prepare a statement on a connection; BySql prepares its SQL text, and as a
 * Serializable it can be shipped with tasks.
 */
package com.bytedance.bytehouse.jdbc

import java.sql.{Connection, PreparedStatement}

sealed trait JdbcPreparedStatement extends Serializable {
  def prepare(conn: Connection): PreparedStatement
}

object JdbcPreparedStatement {
  final case class BySql(sql: String) extends JdbcPreparedStatement {
    override def prepare(conn: Connection): PreparedStatement = conn.prepareStatement(sql)
  }
}
