/*
 * Builds SQL statement strings for database, table, column and cluster operations by string
 * interpolation, without running them. Names are checked with checkNonBlank or checkNotNull and
 * usually passed through backQuotedIfNot. Each cluster-wide variant reuses the single-node
 * statement and appends an ON CLUSTER clause, with SYNC added for the drop variants. Every column
 * change goes through sqlAlterTable, which trims the manipulation so that an empty position
 * argument leaves no trailing space.
 */
package com.bytedance.bytehouse.sql

import com.bytedance.bytehouse.ByteHouseSystemTables
import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.table.QualifiedTableName

import com.bytedance.bytehouse.commons.Preconditions._

/**
 * Helper for composing ByteHouse-specific SQL statements.
 */
object ByteHouseSql {

  // Database operations

  def sqlShowDatabases: String =
    "SHOW DATABASES"

  def sqlExistsDatabase(dbName: String): String =
    s"EXISTS DATABASE ${checkNonBlank(dbName).backQuotedIfNot}"

  def sqlCreateDatabase(dbName: String): String =
    s"CREATE DATABASE ${checkNonBlank(dbName).backQuotedIfNot}"

  def sqlCreateDatabaseIfNotExists(dbName: String): String =
    s"CREATE DATABASE ${sqlIfNotExists(dbName)}"

  def sqlDropDatabase(clusterName: String, dbName: String): String =
    // Appends ON CLUSTER c SYNC to the plain form, giving DROP DATABASE d ON CLUSTER c SYNC, with
    // both names passed through backQuotedIfNot.
    s"${sqlDropDatabase(dbName)} ${sqlOnClusterSync(clusterName)}"

  def sqlDropDatabase(dbName: String): String =
    s"DROP DATABASE ${checkNonBlank(dbName).backQuotedIfNot}"

  def sqlDropDatabaseIfExists(dbName: String): String =
    s"DROP DATABASE ${sqlIfExists(dbName)}"

  def sqlDropDatabaseIfExists(clusterName: String, dbName: String): String =
    s"${sqlDropDatabaseIfExists(dbName)} ${sqlOnClusterSync(clusterName)}"

  // Table operations

  def sqlShowTables(dbName: String): String =
    s"SHOW TABLES IN ${checkNonBlank(dbName).backQuotedIfNot}"

  def sqlExistsTable(dbTable: QualifiedTableName): String =
    // The table name is only checked with checkNotNull and is inserted through its string form,
    // without backQuotedIfNot.
    s"EXISTS TABLE ${checkNotNull(dbTable)}"

  def sqlDropTable(clusterName: String, dbTable: QualifiedTableName): String =
    s"${sqlDropTable(dbTable)} ${sqlOnClusterSync(clusterName)}"

  def sqlDropTable(dbTable: QualifiedTableName): String =
    s"DROP TABLE ${checkNotNull(dbTable)}"

  def sqlDropTableIfExists(clusterName: String, dbTable: QualifiedTableName): String =
    s"${sqlDropTableIfExists(dbTable)} ${sqlOnClusterSync(clusterName)}"

  def sqlDropTableIfExists(dbTable: QualifiedTableName): String =
    // The name is turned into a String first so that sqlIfExists can apply checkNonBlank and
    // backQuotedIfNot to it.
    s"DROP TABLE ${sqlIfExists(checkNotNull(dbTable).toString)}"

  def sqlTruncateTable(clusterName: String, dbTable: QualifiedTableName): String =
    // Unlike the drop variants, truncation appends sqlOnCluster without SYNC.
    s"${sqlTruncateTable(dbTable)} ${sqlOnCluster(clusterName)}"

  def sqlTruncateTable(dbTable: QualifiedTableName): String =
    s"TRUNCATE TABLE $dbTable"

  // Cluster operations

  def sqlCountDistinctShards(clusterName: String): String = {
    // escape the cluster name so that it stays inside the string literal
    val escapedClusterName =
      // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
      // not doubled again; for example, a'b becomes a\'b. A null name is passed along as is, which
      // avoids calling replace on null.
      if (clusterName == null) clusterName else clusterName.replace("\\", "\\\\").replace("'", "\\'")
    new SelectStatementBuilder()
      .select("count(DISTINCT shard_num) AS shard_count")
      .from(ByteHouseSystemTables.clusters)
      .where(s"cluster = '$escapedClusterName'")
      .build
  }

  // Schema helper statements

  def sqlAddColumn(dbTable: QualifiedTableName, colName: String, colType: String): String =
    // Passes an empty position; sqlAlterTable's trim removes the trailing space this leaves.
    sqlAddColumn(dbTable, colName, colType, "")

  def sqlAddColumn(dbTable: QualifiedTableName, colName: String, colType: String, position: String): String = {
    // The type and position are inserted verbatim and unchecked; only the column name goes through
    // backQuotedIfNot.
    val manipulation = s"ADD COLUMN ${colName.backQuotedIfNot} $colType $position"
    sqlAlterTable(dbTable, manipulation)
  }

  def sqlAddColumnIfNotExists(dbTable: QualifiedTableName, colName: String, colType: String): String =
    sqlAddColumnIfNotExists(dbTable, colName, colType, "")

  def sqlAddColumnIfNotExists(
    dbTable: QualifiedTableName,
    colName: String,
    colType: String,
    position: String
  ): String = {
    // The name goes through sqlIfNotExists, so it must pass checkNonBlank and appears after the IF
    // NOT EXISTS keywords.
    val manipulation = s"ADD COLUMN ${sqlIfNotExists(colName)} $colType $position"
    sqlAlterTable(dbTable, manipulation)
  }

  def sqlDropColumn(dbTable: QualifiedTableName, colName: String): String = {
    val manipulation = s"DROP COLUMN ${colName.backQuotedIfNot}"
    sqlAlterTable(dbTable, manipulation)
  }

  def sqlDropColumnIfExists(dbTable: QualifiedTableName, colName: String): String = {
    val manipulation = s"DROP COLUMN ${sqlIfExists(colName)}"
    sqlAlterTable(dbTable, manipulation)
  }

  def sqlRenameColumn(dbTable: QualifiedTableName, oldColName: String, newColName: String): String = {
    // Both the old and new names pass through backQuotedIfNot, with no blank check.
    val manipulation = s"RENAME COLUMN ${oldColName.backQuotedIfNot} TO ${newColName.backQuotedIfNot}"
    sqlAlterTable(dbTable, manipulation)
  }

  def sqlModifyColumn(dbTable: QualifiedTableName, colName: String, colDef: String): String =
    sqlModifyColumn(dbTable, colName, colDef, "")

  def sqlModifyColumn(dbTable: QualifiedTableName, colName: String, colDef: String, position: String): String = {
    // colDef is the whole column definition text and is inserted unchanged.
    val manipulation = s"MODIFY COLUMN ${colName.backQuotedIfNot} $colDef $position"
    sqlAlterTable(dbTable, manipulation)
  }

  def sqlModifyColumnIfExists(dbTable: QualifiedTableName, colName: String, colDef: String): String =
    sqlModifyColumnIfExists(dbTable, colName, colDef, "")

  def sqlModifyColumnIfExists(
    dbTable: QualifiedTableName,
    colName: String,
    colDef: String,
    position: String
  ): String = {
    val manipulation = s"MODIFY COLUMN ${sqlIfExists(colName)} $colDef $position"
    sqlAlterTable(dbTable, manipulation)
  }

  // Common keywords

  def sqlIfExists(entity: String): String = s"IF EXISTS ${checkNonBlank(entity).backQuotedIfNot}"

  /**
   * Shared by the database and column helpers, so any entity name must pass checkNonBlank.
   */
  def sqlIfNotExists(entity: String): String = s"IF NOT EXISTS ${checkNonBlank(entity).backQuotedIfNot}"

  def sqlAlterTable(dbTable: QualifiedTableName, manipulation: String): String =
    // With an empty position the manipulation ends in a space; trim drops it so the statement ends
    // at the column type or definition.
    s"ALTER TABLE ${checkNotNull(dbTable)} ${manipulation.trim}"

  def sqlOnClusterSync(clusterName: String): String =
    s"${sqlOnCluster(clusterName)} SYNC"

  def sqlOnCluster(clusterName: String): String =
    // The cluster name is checked with checkNonBlank before backQuotedIfNot is applied.
    s"ON CLUSTER ${checkNonBlank(clusterName).backQuotedIfNot}"
}
