package com.bytedance.bytehouse.jdbc

import com.bytedance.bytehouse.cnch.CnchResultSetUtils
import com.bytedance.bytehouse.commons.{StringOps, Using}
import com.bytedance.bytehouse.jdbc.ResultSetUtils.ResultSetOps
import com.bytedance.bytehouse.table.QualifiedTableName

object JdbcOpsUtils {

  /** Whether the table exists in the database the connection's URL names. */
  def existsTable(tableName: String)(implicit conn: JdbcConnectionOctopus[_]): Boolean =
    conn.op(_ => {}) { c =>
      Using.resource(c().createStatement()) { stmt =>
        Using.resource(stmt.executeQuery(s"EXISTS TABLE ${tableName.backQuotedIfNot}")) { rs =>
          rs.next() && rs.getInt(1) == 1
        }
      }
    }

  def retrieveTableDdl(stmt: JdbcStatementOctopus[_], db: String, table: String): String =
    stmt.op(_ => {}) { s =>
      Using.resource(s().executeQuery(s"SHOW CREATE TABLE ${QualifiedTableName(db, table)}")) {
        _.parsedBy(CnchResultSetUtils.showCreateTableResultParserList).head
      }
    }
}
