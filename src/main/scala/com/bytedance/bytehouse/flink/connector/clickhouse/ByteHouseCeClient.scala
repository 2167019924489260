/*
 * A ClickHouse catalog client: it lists databases and tables, reads schemas and DDL, drops and
 * truncates tables, changes columns on every shard, and builds batch-flush handlers for Flink
 * RowData writes. Queries go through the superclass's executeQuery/execute, and each result set is
 * closed by Using.resource once it is parsed. Two lazily built loading caches, keyed by
 * QualifiedTableName, hold JDBC connections and parsed distributed/local DDL info. Drops and
 * column changes call invalidateTableCaches before their SQL runs, so later lookups reload fresh
 * entries. The companion object builds a ClickHouseConfig for one of four shard discovery kinds
 * and wraps it in a client.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.ce._
import com.bytedance.bytehouse.ByteHouseConstants.DescribeTableResultField
import com.bytedance.bytehouse.clickhouse.sql.ColumnPosition
import com.bytedance.bytehouse.clickhouse.sql.ColumnPosition.clauseOf
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils._
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.JsonUtils.Implicits._
import com.bytedance.bytehouse.commons.Properties.PropertiesType
import com.bytedance.bytehouse.commons.{StringOps, Using}
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscoveryKind.{ByteHouseCeApiClusters, ByteHouseCeGateway, DoradoApiClusters, SystemClusters}
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.{ClickHouseJdbcConnectionOctopus, ClickHouseJdbcRowDataQueryExecutionHandler, ClickhouseJdbcBatchFlushOperationHandler}
import com.bytedance.bytehouse.flink.connector.clickhouse.util.ClickHouseUtils
import com.bytedance.bytehouse.flink.connector.jdbc.ClientCache.QualifiedTableName
import com.bytedance.bytehouse.flink.connector.jdbc.{ByteHouseClientLike, JdbcBatchFlushOperationHandler}
import com.bytedance.bytehouse.jdbc.ResultSetUtils.ValueStringParsers.{KeyValueColumns, SingleColumn}
import com.bytedance.bytehouse.jdbc.JdbcConnectionOctopus
import com.bytedance.bytehouse.jdbc.ResultSetUtils.ResultSetOps
import com.bytedance.bytehouse.sql.{ByteHouseSql, SelectStatementBuilder}
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import com.bytedance.bytehouse.table.{QualifiedTableName => BhQualifiedTableName}
import org.apache.flink.table.data.RowData
import org.apache.logging.log4j.{LogManager, Logger}

import java.sql.ResultSet
import java.util
import scala.collection.JavaConverters._
import com.github.benmanes.caffeine.cache.LoadingCache

@SerialVersionUID(1L)
final class ByteHouseCeClient(config: ClickHouseConfig)
  extends ByteHouseClientLike {

  // This runs in the constructor even though log is declared below, which works because log is a
  // lazy val and is created on this first access.
  log.info(s"${this.getClass.getSimpleName} instantiated: ${clientProps.toJson}")

  /**
   * Transient and lazy, so the logger is not serialized with the client and is rebuilt on first
   * use after deserialization.
   */
  @transient private lazy val log: Logger = LogManager.getLogger(this.getClass)

  override def close(): Unit = {
    log.info(s"Closing ${this.getClass.getSimpleName} (ID: $clientId) ...")
    super.close()
  }

  private def clientProps: PropertiesType = PropertiesType(
    "id" -> this.clientId
  )

  /**
   * Built on first use from config, and rebuilt the same way after deserialization because the
   * field is transient.
   */
  @transient override protected lazy val queryHandler = {
    new ClickHouseJdbcRowDataQueryExecutionHandler(config)
  }

  /**
   * Reads the "name" column of each row returned by the show-databases query, then converts the
   * Scala result to a Java collection.
   */
  override def getAllDatabases(): util.Collection[String] = (
    sqlShowDatabases
      |>super.executeQuery
      |>(Using.resource(_) {
      _.parsedBy(SingleColumn("name"))
    })
  ).asJava

  override def retrieveTableNames(dbName: String): util.Collection[String] = (
    ClickHouseSqlUtils.sqlShowTables(dbName)
      |>super.executeQuery
      |>(Using.resource(_) {
      // Each row's "name" column is one table in dbName.
      _.parsedBy(SingleColumn(resultColName = "name"))
    })
  ).asJava

  /**
   * Drops the given table and then the same name with the local table suffix. Only the second drop's
   * result is returned.
   */
  override def dropTable(dbName: String, tableName: String): Boolean = {
    // The cache entries go first, so a failed drop still leaves no stale connection or DDL info
    // for this name. The local name is the name after removeBackQuotesIfExists plus the suffix,
    // e.g. events with suffix _local gives events_local.
    this.invalidateTableCaches(dbName, tableName)
    (sqlDropTable(config.clusterName, dbName, tableName)
      |>super.execute)
    (sqlDropTable(config.clusterName, dbName, tableName.removeBackQuotesIfExists() + config.localTableSuffix)
      |>super.execute)
  }

  /**
   * Same order as dropTable. The returned Boolean comes only from the drop of the local table.
   */
  override def dropTableIfExists(dbName: String, tableName: String): Boolean = {
    // Caches are invalidated before either statement runs, whatever the statements return.
    this.invalidateTableCaches(dbName, tableName)
    (sqlDropTableIfExists(config.clusterName, dbName, tableName)
      |>super.execute)
    (sqlDropTableIfExists(config.clusterName, dbName, tableName.removeBackQuotesIfExists() + config.localTableSuffix)
      |>super.execute)
  }

  /**
   * The local table name comes from the cached DDL info, which loads both DDLs on a miss, so a
   * distributed name resolves to its local table. Unlike the drops, this method does not
   * invalidate the caches.
   */
  override def truncateTable(dbName: String, tableName: String): Boolean = (
    sqlTruncateTable(config.clusterName, dbName, this.getCachedTableDdlInfo(dbName, tableName).localTableName())
      |>super.execute
  )

  /**
   * Only the first row's "statement" column is used, and head throws if the query returns no rows.
   */
  override def retrieveTableDdl(dbName: String, tableName: String): String = (
    ClickHouseSqlUtils.sqlShowCreateTable(dbName, tableName)
      |>super.executeQuery
      |>(Using.resource(_) {
      _.parsedBy(SingleColumn(resultColName = "statement"))
    }.head)
  )

  override def retrieveTableColumnNames(dbName: String, tableName: String): util.Collection[String] = {
    // The names come out in the key order of the BasicTableSchema built by retrieveTableSchema,
    // and each call runs a fresh describe query.
    this.retrieveTableSchema(dbName, tableName).keys.toList.asJava
  }

  override def retrieveTableSchema(dbName: String, tableName: String): BasicTableSchema = {
    val columns = (ClickHouseSqlUtils.sqlDescribeTable(dbName, tableName)
      |> super.executeQuery
      |> (Using.resource(_) {
      // Each describe row becomes a key-value pair through the DescribeTableResultField mapping,
      // and the pairs are passed to BasicTableSchema as varargs.
      _.parsedBy(KeyValueColumns[String](DescribeTableResultField))
    }))
    BasicTableSchema(columns: _*)
  }

  override def select[T](
                          dbName: String,
                          tableName: String,
                          columnNamesIncluded: Array[String],
                          filterCondition: Option[String],
                          querySettings: Option[String],
                          convertResult: ResultSet => T): util.Collection[T] = {
    // An absent filter is passed to the builder as null and absent settings as an empty string.
    val sql = new SelectStatementBuilder()
      .select(columnNamesIncluded)
      .from(dbName, tableName)
      .where(filterCondition.orNull)
      .settings(querySettings.getOrElse(""))
      .build
    log.info(s"Executing SQL: ${sql}")
    // The SQL is run through syncExecute, and convertResult maps the result set into the returned
    // collection.
    this.syncExecute(sql, _.executeQuery(sql, convertResult))
  }

  override def addColumn(dbTable: BhQualifiedTableName, colName: String, bhColType: String, position: ColumnPosition): Unit =
    // columnNamesOf passes a function rather than a list, so the describe query runs only if
    // clauseOf calls it. That happens while the SQL is built, before alterOnShards invalidates the
    // caches. The Boolean result is discarded here.
    alterOnShards(dbTable, ByteHouseSql.sqlAddColumn(dbTable, colName, bhColType, clauseOf(position)(columnNamesOf(dbTable))))

  override def addColumnIfNotExists(dbTable: BhQualifiedTableName, colName: String, bhColType: String, position: ColumnPosition): Unit =
    alterOnShards(dbTable, ByteHouseSql.sqlAddColumnIfNotExists(dbTable, colName, bhColType, clauseOf(position)(columnNamesOf(dbTable))))

  override def dropColumn(dbTable: BhQualifiedTableName, colName: String): Unit =
    alterOnShards(dbTable, ByteHouseSql.sqlDropColumn(dbTable, colName))

  override def dropColumnIfExists(dbTable: BhQualifiedTableName, colName: String): Unit =
    alterOnShards(dbTable, ByteHouseSql.sqlDropColumnIfExists(dbTable, colName))

  override def renameColumn(dbName: String, tableName: String, oldColName: String, newColName: String): Boolean = {
    val dbTable = BhQualifiedTableName(dbName, tableName)
    // Unlike addColumn and dropColumn, the shard result is returned to the caller.
    alterOnShards(dbTable, ByteHouseSql.sqlRenameColumn(dbTable, oldColName, newColName))
  }

  override def modifyColumn(dbName: String, tableName: String, bhColName: String, bhColDef: String, position: ColumnPosition): Boolean = {
    val dbTable = BhQualifiedTableName(dbName, tableName)
    alterOnShards(dbTable, ByteHouseSql.sqlModifyColumn(dbTable, bhColName, bhColDef, clauseOf(position)(columnNamesOf(dbTable))))
  }

  /** The table's current column names, for the clause of a column position. */
  private def columnNamesOf(dbTable: BhQualifiedTableName): () => Array[String] =
    () => this.retrieveTableColumnNames(dbTable.dbName, dbTable.tableName).asScala.toArray

  /**
   * A column change runs on every shard, through the connections of the table's database, and
   * drops the table's cache entries first. True if each shard's statement gave a result set.
   */
  private def alterOnShards(dbTable: BhQualifiedTableName, sql: String): Boolean = {
    // Invalidation comes first so that later schema, DDL or connection lookups see the changed
    // columns.
    this.invalidateTableCaches(dbTable.dbName, dbTable.tableName)
    log.info(s"Executing SQL on each shard: ${sql}")
    // The connection is the database-level entry, whose key has a null table name. For each arm,
    // the second function of op opens a statement from c(), executes the SQL and closes the
    // statement. Statement.execute returns true when the first result is a result set, and
    // forall(identity) makes the method true only if every arm returned true.
    this.getJdbcConnection(dbTable.dbName).arms
      .map(_.op(_ => {})(c => Using.resource(c().createStatement())(_.execute(sql))))
      .forall(identity)
  }

  override protected def newJdbcBatchFlushOperationHandler(dbName: String, tableName: String): JdbcBatchFlushOperationHandler[RowData] = {
    // The handler gets the table's resolved schema, the timestamp offset and the per-table cached
    // connection.
    ClickhouseJdbcBatchFlushOperationHandler(
      tableName,
      this.getCachedResolvedSchema(dbName, tableName),
      timestampOffset(),
      this.getJdbcConnection(dbName, tableName),
      config)
  }

  override protected def getJdbcConnection(dbName: String, tableName: String): ClickHouseJdbcConnectionOctopus = {
    // One connection per database and table pair, created on a cache miss.
    cacheConnection.get(QualifiedTableName(dbName, tableName))
  }

  override protected def getJdbcConnection(dbName: String): JdbcConnectionOctopus[_] = {
    // A null tableName is the key for the connection of a whole database, which column changes use
    // on every shard.
    cacheConnection.get(QualifiedTableName(dbName, tableName = null))
  }

  /**
   * On a miss the loader builds a connection for the key's database and table. The removal
   * listener closes the connection on eviction or invalidation, so a connection fetched earlier
   * must not be used after its entry is removed.
   */
  @transient private lazy val cacheConnection: LoadingCache[QualifiedTableName, ClickHouseJdbcConnectionOctopus] = {
    createCache[QualifiedTableName, ClickHouseJdbcConnectionOctopus](
      loader = { dbTable =>
        log.info(s"[CACHE-$cacheId] " +
          s"Adding JDBC connection into cache " +
          s"for database ${dbTable.dbName.backQuotedIfNot} tableName ..."
        )
        // config.copy leaves the client's own config unchanged, giving each connection a config
        // scoped to its database and table.
        ClickHouseUtils.getJdbcConnection(config, ClickHouseUtils.getJdbcConfig(
          config.copy(database = dbTable.dbName, tableName = dbTable.tableName)))
      },
      removalListener = { (dbTable, conn, cause) =>
        conn.close()
        log.info(s"[CACHE-$cacheId] " +
          s"Removed JDBC connection from cache " +
          s"for database ${dbTable.dbName.backQuotedIfNot} " +
          s"tableName ${Option(dbTable.tableName).map(_.backQuotedIfNot).orNull} : " +
          s"$cause"
        )
      }
    )
  }

  /**
   * Loads and caches both the distributed and local DDL info on the first call for a table, and
   * later calls reuse the entry until it is invalidated.
   */
  def getCachedTableDdlInfo(dbName: String, tableName: String): CeTableDdlInfo = {
    cacheTableDdlInfo.get(QualifiedTableName(
      dbName,
      tableName
    ))
  }

  override def retrievePrimaryKey(dbName: String, tableName: String): util.Collection[String] = {
    this
      .getCachedTableDdlInfo(dbName, tableName).colNamesPrimaryKey
      .toList.asJava
  }

  override def retrievePartitionKey(dbName: String, tableName: String): util.Collection[String] = {
    this
      .getCachedTableDdlInfo(dbName, tableName).colNamesPartitionBy
      .toList.asJava
  }

  override def retrieveSortingKey(dbName: String, tableName: String): util.Collection[String] = {
    this
      .getCachedTableDdlInfo(dbName, tableName).colNamesOrderBy
      .toList.asJava
  }

  /**
   * Takes the first row's shard_count as a string and converts it with toInt. An empty result
   * fails in head, and a non-integer value throws NumberFormatException.
   */
  override def retrieveShardsNum(clusterName: String): Int = (
    sqlCountDistinctShards(clusterName)
      |>super.executeQuery
      |>(Using.resource(_) {
      _.parsedBy(SingleColumn("shard_count"))
    }.head)
      |>(_.toInt)
  )

  override def retrieveShardingKey(dbName: String, tableName: String): util.Collection[String] = {
    this
      .getCachedTableDdlInfo(dbName, tableName).colNamesSharding
      .toList.asJava
  }

  override def retrieveUniqueKey(dbName: String, tableName: String): util.Collection[String] = {
    this
      .getCachedTableDdlInfo(dbName, tableName).colNamesUniqueKey
      .toList.asJava
  }

  /**
   * Entries hold parsed DDL only, so the removal listener just logs.
   */
  @transient private lazy val cacheTableDdlInfo: LoadingCache[QualifiedTableName, CeTableDdlInfo] = {
    createCache[QualifiedTableName, CeTableDdlInfo](
      loader = { dbTable =>
        log.info(s"[CACHE-$cacheId] " +
          s"Adding DDL info into cache for table $dbTable ..."
        )
        // two possibilities for the input table name:
        // 1. distributed table (without suffix)
        // 2. local table (with suffix)

        // firstly we assume it is a distributed table, we try to get the local table name.
        val distrDdlInfo = CeDistributedTableDdlInfo(
          this.retrieveTableDdl(dbTable.dbName,
            dbTable.tableName.replaceLast(config.localTableSuffix, ""))) // in case that dbTable.tableName is a local table
        this.retrieveTableDdl(dbTable.dbName, distrDdlInfo.localTableName()) // result is discarded
        // The local DDL is fetched by the name that the distributed DDL reports, not by the
        // caller's name.
        val localDdlInfo = CeLocalTableDdlInfo(
          this.retrieveTableDdl(dbTable.dbName, distrDdlInfo.localTableName()))
        log.info(s"distribute ddl info ${distrDdlInfo} local ddl info ${localDdlInfo}")
        CeTableDdlInfo(distrDdlInfo, localDdlInfo)
      },
      removalListener = { (dbTable, value, cause) =>
        log.info(s"[CACHE-$cacheId] " +
          s"Removed DDL info from cache for table ${dbTable}: " +
          s"$cause"
        )
      }
    )
  }

}

/**
 * Each factory fills in a ClickHouseConfig for one shard discovery kind and passes it to the
 * constructor through pipe.
 */
object ByteHouseCeClient extends Serializable {

  def createForSystemClusters(host: String,
                              port: Int,
                              username: String,
                              password: String,
                              clusterName: String): ByteHouseCeClient = {
    // The empty database and tableName leave the client unbound to any table, and discovery uses
    // the given host and port with system clusters.
    ClickHouseConfig(
      shardDiscoveryKind = SystemClusters.name,
      shardDiscoveryServiceHost = host,
      shardDiscoveryServicePort = port,
      username = Some(username),
      password = Some(password),
      clusterName = clusterName,
      database = "",
      tableName = "",
    ).pipe(new ByteHouseCeClient(_))
  }

  def createForGateway(host: String,
                       port: Int,
                       username: String,
                       password: String,
                       clusterName: String): ByteHouseCeClient = {
    // Gateway discovery takes its host and port as Options in the gateway fields rather than in
    // the discovery-service fields.
    ClickHouseConfig(
      shardDiscoveryKind = ByteHouseCeGateway.name,
      gatewayHost = Some(host),
      gatewayPort = Some(port),
      username = Some(username),
      password = Some(password),
      clusterName = clusterName,
      database = "",
      tableName = "",
    ).pipe(new ByteHouseCeClient(_))
  }

  def createForDorado(geminiHost: String,
                      geminiPort: Int,
                      shardDiscoveryServiceHost: String,
                      shardDiscoveryServicePort: Int,
                      api: String,
                      clusterName: String,
                      database: String,
                      tableName: String
                     ): ByteHouseCeClient = {
    // This is the only factory that sets both the gateway and the discovery-service endpoints,
    // binds a database and table, and passes no username or password.
    ClickHouseConfig(
      shardDiscoveryKind = DoradoApiClusters.name,
      gatewayHost = Some(geminiHost),
      gatewayPort = Some(geminiPort),
      shardDiscoveryServiceHost = shardDiscoveryServiceHost,
      shardDiscoveryServicePort = shardDiscoveryServicePort,
      api = api,
      clusterName = clusterName,
      database = database,
      tableName = tableName,
    ).pipe(new ByteHouseCeClient(_))
  }

  /**
   * Same as createForSystemClusters, but also sets apiAccountId for ByteHouseCeApiClusters discovery.
   */
  def createForApiClusters(apiAcctId: String,
                           host: String,
                           port: Int,
                           username: String,
                           password: String,
                           clusterName: String): ByteHouseCeClient = {
    // The discovery host and port fill the same fields as in createForSystemClusters.
    ClickHouseConfig(
      shardDiscoveryKind = ByteHouseCeApiClusters.name,
      shardDiscoveryServiceHost = host,
      shardDiscoveryServicePort = port,
      apiAccountId = Some(apiAcctId),
      username = Some(username),
      password = Some(password),
      clusterName = clusterName,
      database = "",
      tableName = "",
    ).pipe(new ByteHouseCeClient(_))
  }

}
