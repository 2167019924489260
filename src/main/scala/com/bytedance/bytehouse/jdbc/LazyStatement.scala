package com.bytedance.bytehouse.jdbc

import java.sql.Statement

import com.bytedance.bytehouse.commons.wrapper.LazyClosableWrapperLike

/** Creates the statement, and the connection it needs, on first use. */
final class LazyStatement(conn: LazyConnection) extends LazyClosableWrapperLike[Statement] {
  override protected def instantiate(): Statement = conn().createStatement()
}
