/*
 * Builds SQL statement text for a CNCH ClickHouse service and returns it without running it. The
 * statements cover system-table lookups, partition attach, detach and drop, inserts that carry
 * labels or settings, transaction control, write-worker lookup, and S3 import and export. String
 * literals are quoted with singleQuoted and identifiers with backQuoted or backQuotedIfNot.
 * Database and table pairs go through validateAndQualify. Settings are gathered as
 * SettingsClauseSetting values and rendered by toClause. The transaction helpers return bare
 * keywords, so a caller sends BEGIN, then its statements, then COMMIT or ROLLBACK.
 */
package com.bytedance.bytehouse.cnch

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.{SettingsClauseSetting, WhereClauseSetting}
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils.TableEngineTypes.CnchS3
import com.bytedance.bytehouse.clickhouse.{ClickHouseSetting, ClickHouseSqlUtils}
import com.bytedance.bytehouse.cnch.CnchSettings._
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.{FileFormat, StringOps}
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import com.bytedance.bytehouse.table.{SettingsArgs, SqlUtilsBase}

object CnchSqlUtils extends SqlUtilsBase {
  /**
   * Fields fetched from `system.cnch_tables` by default.
   */
  val TableDdlFields: Array[String] = {
    // The order of these names sets the column order of the result rows that sqlGetTableDefinition
    // returns by default.
    Array(
      "uuid", "partition_key", "sorting_key", "primary_key", "sampling_key", "cluster_key", "definition"
    )
  }

  /**
   * fetch table definition from `system.cnch_tables`.
   *
   * @param dbName     database name
   * @param tableName  table name
   * @param fieldNames fields to fetch
   * @return
   */
  def sqlGetTableDefinition(dbName: String, tableName: String, fieldNames: Array[String] = TableDdlFields): String = {
    // Filters on both database and table name, passed as quoted literals; the second where-part
    // carries its own AND because the parts are handed to WhereClauseSetting.of as separate
    // strings.
    ClickHouseSqlUtils.sqlSelect(
      fieldNames = fieldNames,
      dbName = "system",
      tableName = "cnch_tables",
      whereClause = WhereClauseSetting.of(s"database = ${dbName.singleQuoted}", s"AND name = ${tableName.singleQuoted}"),
    )
  }

  /**
   * fetch partitions meta data
   *
   * @param dbName    database name
   * @param tableName table name
   * @return
   */
  def sqlGetPartitionValues(dbName: String, tableName: String): String = {
    // Only empty names are rejected here, not whitespace-only ones, unlike the nonBlank checks
    // used elsewhere; a failed require throws IllegalArgumentException.
    require(dbName.nonEmpty)
    require(tableName.nonEmpty)

    // A table has many parts per partition, so distinct reduces the result to one row per
    // partition value.
    s"""
       | SELECT distinct(partition) FROM system.cnch_parts
       | WHERE database = ${dbName.singleQuoted} AND table = ${tableName.singleQuoted};
       |""".stripMargin
  }

  /**
   * Builds an INSERT that reads a file server-side; the path is parentDirectory and fileName
   * joined by one slash, e.g. "/data" and "a.csv" give '/data/a.csv'.
   */
  def insertInfile(
    dbName: String,
    tableName: String,
    parentDirectory: String,
    fileName: String,
    fileFormat: FileFormat,
    settingsArgs: SettingsArgs
  ): String = {
    // All four settings are always emitted. preloadChecksums acts as a flag: only exactly 1
    // selects Enable, and any other value such as 0, 2 or -1 selects Disable.
    val settingsClause = SettingsClauseSetting.of(
      MaxPartitionsPerInsertBlock(settingsArgs.maxPartitionsPerInsertBlock),
      MaxThreadsForCnchDump(settingsArgs.maxThreadsForCnchDump),
      VirtualWarehouse(settingsArgs.virtualWarehouse),
      if (settingsArgs.preloadChecksums == 1) PreloadChecksumsAndPrimaryIndexCache.Enable
      else PreloadChecksumsAndPrimaryIndexCache.Disable,
    )
      .toClause

    s"""
       | INSERT INTO ${validateAndQualify(dbName, tableName)}
       | FORMAT ${fileFormat.toSqlString} INFILE '$parentDirectory/$fileName'
       | $settingsClause
       |""".stripMargin
  }

  /**
   * Either count left at its default of 0 yields the plain statement with no assertions. With
   * numRows=1000 and numParts=3, the SETTINGS clause asserts 1000 rows and 3 parts. Negative
   * counts are nonzero and still go into the assertions.
   */
  def sqlAttachParts(dbName: String, tableName: String, path: String, numRows: Long = 0, numParts: Int = 0): String = {
    require(path.nonBlank)
    val qualifiedName: String = validateAndQualify(dbName, tableName)

    if (numRows == 0 || numParts == 0) {
      s"ALTER TABLE $qualifiedName ATTACH PARTS FROM ${path.singleQuoted}"
    } else {
      s"""
         | ALTER TABLE $qualifiedName ATTACH PARTS FROM ${path.singleQuoted}
         | SETTINGS cnch_part_attach_drill_down = 2,
         | cnch_part_attach_assert_rows_count = $numRows,
         | cnch_part_attach_assert_parts_count = $numParts""".stripMargin
    }
  }

  /**
   * The partition text is inserted verbatim, without quoting, so the caller passes it in the form
   * the server parses.
   */
  def sqlDetachPartition(dbName: String, tableName: String, partition: String): String = {
    require(partition.nonBlank)
    val qualifiedName: String = validateAndQualify(dbName, tableName)
    s"ALTER TABLE $qualifiedName DETACH PARTITION $partition"
  }

  /**
   * Like sqlDetachPartition, the partition expression is placed unquoted after DROP PARTITION.
   */
  def sqlDropPartition(dbName: String, tableName: String, partition: String): String = {
    require(partition.nonBlank)
    val qualifiedName: String = validateAndQualify(dbName, tableName)
    s"ALTER TABLE $qualifiedName DROP PARTITION $partition"
  }

  /**
   * The name is used exactly as given, with no splitting or quoting; the only check is that it is
   * not blank.
   */
  def sqlSystemStopMerges(fullyQualifiedTableName: String): String = {
    require(fullyQualifiedTableName.nonBlank)
    s"SYSTEM STOP MERGES $fullyQualifiedTableName"
  }

  /**
   * Moves a partition that was detached from the "from" table into the "alter" table; both names
   * are validated and qualified separately.
   */
  def sqlAttachDetachedPartition(
    fromDatabaseName: String,
    fromTableName: String,
    alterDatabaseName: String,
    alterTableName: String,
    partition: String
  ): String = {
    require(partition.nonBlank)

    val fromTableQualifiedName: String = validateAndQualify(fromDatabaseName, fromTableName)
    val alterTableQualifiedName: String = validateAndQualify(alterDatabaseName, alterTableName)

    s"""
       | ALTER TABLE $alterTableQualifiedName
       | ATTACH DETACHED PARTITION $partition
       | FROM $fromTableQualifiedName""".stripMargin
  }

  /**
   * The SETTINGS clause with the label sits between FORMAT Values and the placeholder tuple, so
   * the values follow the settings. The table is always back-quoted.
   */
  def sqlInsertWithLabels(table: String, fields: Array[String], label: String): String = {
    require(table.nonBlank)
    require(label.nonBlank)
    require(fields.nonEmpty && fields.forall(_.nonBlank))

    val ClickHouseSqlUtils.PreparedColumnNames(columns, placeholders) = ClickHouseSqlUtils.prepareSqlColumnName(fields)
    s"INSERT INTO ${table.backQuoted} ($columns) FORMAT Values SETTINGS ${InsertionLabel(label).toSqlString} ($placeholders)"
  }

  /**
   * insertOrIgnore turns the keyword into INSERT IGNORE. With no settings, a plain VALUES form is
   * built. With settings, the FORMAT VALUES form is used so that the SETTINGS clause can come
   * before the placeholder tuple.
   */
  def sqlInsertWithSettings(tableName: String, fieldNames: Array[String], insertOrIgnore: Boolean = false, settings: TraversableOnce[ClickHouseSetting[_]]): String = {
    require(tableName.nonBlank)
    require(fieldNames.nonEmpty && fieldNames.forall(_.nonBlank))

    val ClickHouseSqlUtils.PreparedColumnNames(columns, placeholders) = ClickHouseSqlUtils.prepareSqlColumnName(fieldNames)
    val keywordInsert = s"INSERT${if (insertOrIgnore) " IGNORE" else ""}"

    if (settings.isEmpty) {
      s"$keywordInsert INTO ${tableName.backQuotedIfNot} ($columns) VALUES ($placeholders)"
    } else {
      s"$keywordInsert INTO ${tableName.backQuotedIfNot} ($columns) FORMAT VALUES ${SettingsClauseSetting(settings).toClause} ($placeholders)"
    }
  }

  /**
   * The label lookup is scoped to one database and table, because the filter also matches on those
   * two columns.
   */
  def sqlInspectInsertLabel(label: String, database: String, table: String): String = {
    s"""
       |SELECT status FROM system.insertion_labels
       |WHERE name = ${label.singleQuoted} AND
       |      database = ${database.singleQuoted} AND
       |      table = ${table.singleQuoted}""".stripMargin
  }

  /**
   * The label TTL is a fixed constant and does not depend on any argument.
   */
  def sqlAlterTableWithLabel(table: String): String = {
    s"ALTER TABLE ${table.backQuoted} MODIFY SETTING insertion_label_ttl = 100000"
  }

  def sqlTransactionBegin: String = "BEGIN"

  def sqlTransactionCommit: String = "COMMIT"

  def sqlTransactionRollback: String = "ROLLBACK"

  /**
   * The transaction id is returned under the caller-chosen column alias, so the caller reads it
   * back by that name.
   */
  def sqlGetCurrentTransactionId(resultFieldName: String): String = {
    require(resultFieldName.nonBlank)
    s"SELECT CurrentTransaction() AS ${resultFieldName.backQuotedIfNot}"
  }

  /**
   * Selects commit_ts for one transaction id from system.transactions; every identifier is
   * back-quoted.
   */
  def sqlGetTransactionStatus(txnId: String): String = {
    require(txnId.nonBlank)

    s"""
       |SELECT ${"commit_ts".backQuoted}
       |FROM ${"system".backQuoted}.${"transactions".backQuoted}
       |WHERE ${"txn_id".backQuoted} = ${txnId.singleQuoted}""".stripMargin
  }

  /**
   * Uses getWriteWorker, which yields a single worker address.
   */
  def sqlGetCnchWorkerAddress(
    database: String,
    table: String,
    vw: String,
    protocol: String,
    resultFieldName: String
  ): String = getSqlGetCnchWorkerAddress(database, table, vw, protocol, resultFieldName)("getWriteWorker")

  /**
   * Uses getWriteWorkers, which yields a list of addresses in one result column.
   */
  def sqlGetCnchWorkerAddressList(
    database: String,
    table: String,
    vw: String,
    protocol: String,
    resultFieldName: String
  ): String = getSqlGetCnchWorkerAddress(database, table, vw, protocol, resultFieldName)("getWriteWorkers")

  /**
   * Shared builder. queryFunc becomes the function name, and database, table and protocol become
   * quoted arguments in that order, e.g. ('db', 't', 'tcp'). The warehouse is not an argument; it
   * goes in the virtual_warehouse_write setting.
   */
  private def getSqlGetCnchWorkerAddress(
    database: String,
    table: String,
    vw: String,
    protocol: String,
    resultFieldName: String,
  )(
    queryFunc: String
  ): String = {
    Seq(database, table, protocol).map(_.singleQuoted).mkString(", ").pipe {
      params =>
        s"""
         |SELECT $queryFunc($params) AS ${resultFieldName.backQuoted}
         |SETTINGS virtual_warehouse_write = ${vw.singleQuoted}""".stripMargin
    }
  }

  /**
   * A blank name fails the require with the given message before any SQL is built.
   */
  def sqlShowTableSettings(tableName: String): String = {
    require(tableName.nonBlank, "table name must not be blank")
    s"SHOW TABLE SETTINGS ${tableName.backQuotedIfNot}"
  }

  def sqlShowTableKeys(tableName: String): String = {
    require(tableName.nonBlank, "table name must not be blank")
    s"SHOW TABLE KEYS ${tableName.backQuotedIfNot}"
  }

  /**
   * Reads through the CnchS3 engine rendered by engine.setting. Because of SELECT *, the engine's
   * columns come from bhTableSchema and must line up with the target table.
   */
  def sqlInsertFromCnchS3(
    bhDatabase: String,
    bhTable: String,
    bhTableSchema: BasicTableSchema,
    s3Url: String,
    s3Ak: String,
    s3Sk: String,
    s3FileFormat: String,
    s3FileCompression: String,
    settings: SettingsClauseSetting = SettingsClauseSetting.Nil
  ): String = {
    val engine = CnchS3(bhTableSchema, s3Url, s3Ak, s3Sk, s3FileFormat, s3FileCompression)

    s"""INSERT INTO ${bhDatabase.backQuotedIfNot}.${bhTable.backQuotedIfNot}
       |SELECT *
       |FROM ${engine.setting}
       |${settings.toClause}""".stripMargin
  }

  def sqlS3InsertInfile(
    bhDatabase: String,
    bhTable: String,
    s3Uri: String,
    s3UseVirtualHostedStyle: Boolean,
    s3Endpoint: String,
    s3RegionCode: String,
    s3Ak: String,
    s3Sk: String,
    s3FileFormat: String,
    s3FileCompression: String,
    settings: SettingsClauseSetting = SettingsClauseSetting.Nil
  ): String = {
    // The S3 connection settings come first and the caller's settings are appended after them with
    // ++.
    val consolidatedSettings = {
      SettingsClauseSetting.of(
        S3Endpoint(s3Endpoint),
        S3Region(s3RegionCode),
        S3AkId(s3Ak),
        S3AkSecret(s3Sk),
        S3UseVirtualHostedStyle.by(s3UseVirtualHostedStyle),
      ) ++ settings
    }

    s"""INSERT INTO ${bhDatabase.backQuotedIfNot}.${bhTable.backQuotedIfNot}
       |FORMAT $s3FileFormat
       |INFILE ${s3Uri.singleQuoted}
       |COMPRESSION ${s3FileCompression.singleQuoted}
       |${consolidatedSettings.toClause}""".stripMargin
  }

  def sqlS3ExportOutfile(
    bhDatabase: String,
    bhTable: String,
    bhPartitionId: String,
    s3Uri: String,
    s3UseVirtualHostedStyle: Boolean,
    s3Endpoint: String,
    s3RegionCode: String,
    s3Ak: String,
    s3Sk: String,
    s3FileFormat: String,
    s3FileCompression: String,
    s3MaxFileMb: Option[Int] = None,
    settings: SettingsClauseSetting = SettingsClauseSetting.Nil
  ): String = {
    // With s3MaxFileMb as Some(512), SplitFileSizeInMb(512) is added; with None, nothing is added.
    // The caller's settings always come last.
    val consolidatedSettings = {
      SettingsClauseSetting.of(
        S3Endpoint(s3Endpoint),
        S3Region(s3RegionCode),
        S3AkId(s3Ak),
        S3AkSecret(s3Sk),
        S3UseVirtualHostedStyle.by(s3UseVirtualHostedStyle),
      ) ++ s3MaxFileMb.map(SplitFileSizeInMb) ++ settings
    }

    // Filtering on _partition_id exports one partition per statement, so a table export takes one
    // call per partition id.
    s"""SELECT *
       |FROM ${bhDatabase.backQuotedIfNot}.${bhTable.backQuotedIfNot}
       |WHERE _partition_id = ${bhPartitionId.singleQuoted}
       |INTO OUTFILE ${s3Uri.singleQuoted}
       |FORMAT $s3FileFormat
       |COMPRESSION ${s3FileCompression.singleQuoted}
       |${consolidatedSettings.toClause}""".stripMargin
  }

}
