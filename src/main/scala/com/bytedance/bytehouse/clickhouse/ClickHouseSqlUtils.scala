package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.ce.CeLocalTableDdlInfo
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.{SettingsClauseSetting, WhereClauseSetting}
import com.bytedance.bytehouse.cnch.CnchSettings.EnableUniquePartialUpdate
import com.bytedance.bytehouse.commons.StringOps
import com.bytedance.bytehouse.sql.SqlUtils.literalValueOf
import com.bytedance.bytehouse.sql.{ByteHouseSql, SelectStatementBuilder}
import com.bytedance.bytehouse.table.TableSchema._
import com.bytedance.bytehouse.table.{QualifiedTableName, SqlUtilsBase}

/** SQL text for ClickHouse tables. Catalog statements that [[ByteHouseSql]] builds are forwarded to it. */
object ClickHouseSqlUtils extends SqlUtilsBase {

  /**
   * @param colNames     back-quoted column names joined by ", "
   * @param placeholders one `?` per column, joined by ", "
   */
  final case class PreparedColumnNames(colNames: String, placeholders: String)

  def prepareSqlColumnName(fieldNames: Array[String]): PreparedColumnNames =
    PreparedColumnNames(fieldNames.map(_.backQuotedIfNot).mkString(", "), fieldNames.map(_ => "?").mkString(", "))

  def sqlSelect(
    fieldNames: Array[String],
    dbName: String,
    tableName: String,
    whereClause: WhereClauseSetting = WhereClauseSetting.Nil
  ): String =
    new SelectStatementBuilder().select(fieldNames).from(dbName, tableName).where(whereClause.predicate).build()

  /** SELECT from a table of the connection's database; an empty settings set adds no clause. */
  def sqlSelectWithSettings(
    tableName: String,
    fieldNames: Array[String],
    whereClause: Option[String],
    settings: SettingsClauseSetting
  ): String =
    new SelectStatementBuilder()
      .select(fieldNames)
      .from(tableName)
      .where(whereClause.orNull)
      .settings(settings.toClausePayload)
      .build()

  /** The statement is in the result column `statement`. */
  def sqlShowCreateTable(dbName: String, tableName: String): String =
    s"SHOW CREATE TABLE ${validateAndQualify(dbName, tableName)}"

  /** Whitespace collapsed, for one-line logging of (DDL) statements. */
  def compact(sql: String): String = sql.trimExtraWhitespace

  /** Table names are in the result column `name`. `FROM` is the form every ClickHouse version accepts. */
  def sqlShowTables(dbName: String): String = {
    require(dbName.nonBlank, "database name must not be blank")
    s"SHOW TABLES FROM ${dbName.backQuotedIfNot}"
  }

  /** Column names and types are in the result columns `name` and `type`. */
  def sqlDescribeTable(dbName: String, tableName: String): String =
    s"DESCRIBE TABLE ${validateAndQualify(dbName, tableName)}"

  def sqlShowDatabases: String = ByteHouseSql.sqlShowDatabases

  def sqlDropTable(clusterName: String, dbName: String, tableName: String): String =
    ByteHouseSql.sqlDropTable(clusterName, qualified(dbName, tableName))

  def sqlDropTableIfExists(clusterName: String, dbName: String, tableName: String): String =
    ByteHouseSql.sqlDropTableIfExists(clusterName, qualified(dbName, tableName))

  def sqlTruncateTable(clusterName: String, dbName: String, tableName: String): String =
    ByteHouseSql.sqlTruncateTable(clusterName, qualified(dbName, tableName))

  def sqlCountDistinctShards(clusterName: String): String = ByteHouseSql.sqlCountDistinctShards(clusterName)

  /** The UNIQUE KEY expression of a table DDL, or "" if it has none. */
  def captureUniqueKey(ddl: String): String = CeLocalTableDdlInfo(ddl).exprUniqueKey

  /** The value of the table setting `enable_unique_partial_update` in a table DDL, if set. */
  def capturePartialUpdateMode(ddl: String): Option[Int] =
    s"""\\b${EnableUniquePartialUpdate.key}\\s*=\\s*(\\d+)""".r
      .findFirstMatchIn(CeLocalTableDdlInfo(ddl).allClauses)
      .map(_.group(1).toInt)

  /** Names may come back-quoted; [[QualifiedTableName]] holds them bare. */
  private def qualified(dbName: String, tableName: String): QualifiedTableName =
    QualifiedTableName(dbName.removeBackQuotesIfExists(), tableName.removeBackQuotesIfExists())

  object TableEngineTypes {

    /**
     * The `CnchS3` table function over files in S3, with arguments in the order of the `s3` table function:
     * `CnchS3('url', 'ak', 'sk', 'format', 'structure', 'compression')`.
     */
    final case class CnchS3(
      schema: BasicTableSchema,
      url: String,
      accessKey: String,
      secretKey: String,
      format: String,
      compression: String
    ) {
      def setting: String =
        Seq(url, accessKey, secretKey, format, schema.toSqlColumns.mkString(", "), compression)
          .map(literalValueOf)
          .mkString("CnchS3(", ", ", ")")
    }
  }
}
