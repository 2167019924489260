/*
 * Reads table metadata over JDBC: whether a table exists, its CREATE statement, and a
 * ClickHouseTable assembled from DESCRIBE output and the key clauses of its DDL. Each query runs
 * inside the octopus's op, with its statement and result set opened under Using.resource so they
 * are closed when the block ends. retrieveClickHouseTable issues DESCRIBE, then SHOW CREATE, and
 * for a CE table possibly a second SHOW CREATE for the local table it points to.
 */
package com.bytedance.bytehouse.jdbc

import com.bytedance.bytehouse.ByteHouseConstants.DescribeTableResultField
import com.bytedance.bytehouse.ce.{CeDistributedTableDdlInfo, CeLocalTableDdlInfo}
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils._
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils.{sqlDescribeTable, sqlShowCreateTable}
import com.bytedance.bytehouse.clickhouse.ClickHouseTable
import com.bytedance.bytehouse.clickhouse.ClickHouseTable.{CeTableType, ClickHouseTableType}
import com.bytedance.bytehouse.cnch.CnchResultSetUtils
import com.bytedance.bytehouse.commons.{StringOps, Using}
import com.bytedance.bytehouse.jdbc.ResultSetUtils.ResultSetOps
import com.bytedance.bytehouse.jdbc.ResultSetUtils.ValueStringParsers.KeyValueColumns
import com.bytedance.bytehouse.table.QualifiedTableName
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import org.apache.logging.log4j.{Level, LogManager}

import scala.util.Try

object JdbcOpsUtils {

  private lazy val log = LogManager.getLogger(getClass)

  /** Whether the table exists in the database the connection's URL names. */
  def existsTable(tableName: String)(implicit conn: JdbcConnectionOctopus[_]): Boolean =
    conn.op(_ => {}) { c =>
      Using.resource(c().createStatement()) { stmt =>
        Using.resource(stmt.executeQuery(s"EXISTS TABLE ${tableName.backQuotedIfNot}")) { rs =>
          // An empty result gives false instead of throwing.
          rs.next() && rs.getInt(1) == 1
        }
      }
    }

  def retrieveTableDdl(stmt: JdbcStatementOctopus[_], db: String, table: String): String =
    stmt.op(_ => {}) { s =>
      Using.resource(s().executeQuery(sqlShowCreateTable(db, table))) {
        // The first parser in the list whose columns the result has is used; an empty result makes
        // head throw NoSuchElementException.
        _.parsedBy(CnchResultSetUtils.showCreateTableResultParserList).head
      }
    }

  /**
   * The table's columns (DESCRIBE) and the key clauses of its DDL. A CE table is a Distributed
   * table whose keys are those of the local table it points to; a table of another engine gives
   * its own keys.
   */
  def retrieveClickHouseTable(stmt: JdbcStatementOctopus[_])(db: String, table: String, tableType: ClickHouseTableType)(
    implicit logLevel: Level): ClickHouseTable = {
    val schema = stmt.op(_ => {}) { s =>
      // Each DESCRIBE row becomes a pair read from the two columns named by
      // DescribeTableResultField.
      Using.resource(s().executeQuery(sqlDescribeTable(db, table)))(_.parsedBy(KeyValueColumns[String](DescribeTableResultField)))
    }
    val ddl = retrieveTableDdl(stmt, db, table)
    val local = tableType match {
      // If the DDL cannot be read as a Distributed table's DDL, the Try fails and the table's own
      // DDL is used; otherwise the local table's DDL is fetched from the same database db.
      case CeTableType => CeLocalTableDdlInfo(
        Try(CeDistributedTableDdlInfo(ddl).localTableName()).fold(_ => ddl, retrieveTableDdl(stmt, db, _)))
    }
    // All four clauses are parsed from the local table's expressions, not from the queried
    // table's.
    val clauses = CreateTableClauseSettings(
      orderBy = OrderByClauseSetting.fromString(local.exprOrderBy),
      partitionBy = PartitionByClauseSetting.fromString(local.exprPartitionBy),
      primaryKey = PrimaryKeyClauseSetting.fromString(local.exprPrimaryKey),
      uniqueKey = UniqueKeyClauseSetting.fromString(local.exprUniqueKey))
    // Logged at the caller's level.
    log.atLevel(logLevel).log(s"Retrieved table ${QualifiedTableName(db, table)}: $clauses")
    ClickHouseTable(db, table, BasicTableSchema(schema: _*), clauses)
  }
}
