package com.bytedance.bytehouse.jdbc

import java.sql.PreparedStatement

import com.bytedance.bytehouse.commons.wrapper.LazyClosableWrapperLike

/** Prepares the statement, and the connection it needs, on first use. */
final class LazyPreparedStatement(conn: LazyConnection, stmt: JdbcPreparedStatement)
  extends LazyClosableWrapperLike[PreparedStatement] {
  override protected def instantiate(): PreparedStatement = stmt.prepare(conn())
}
