package com.bytedance.bytehouse.flink.connector.jdbc

import java.sql.ResultSet
import java.util
import java.util.UUID

import com.bytedance.bytehouse.ByteHouseEnvVars
import com.bytedance.bytehouse.clickhouse.sql.ColumnPosition
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.atomic.Atomic
import com.bytedance.bytehouse.flink.connector.jdbc.ClientCache.QualifiedTableName
import com.bytedance.bytehouse.flink.table.catalog.Implicits.BasicTableSchemaOps
import com.bytedance.bytehouse.jdbc.JdbcConnectionOctopus
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import com.bytedance.bytehouse.table.{QualifiedTableName => BhQualifiedTableName}
import com.bytedance.bytehouse.util.CacheUtils
import com.github.benmanes.caffeine.cache.{Cache, LoadingCache, RemovalCause}
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.RowData
import org.apache.logging.log4j.{LogManager, Logger}

import scala.concurrent.duration.Duration

/**
 * A catalog-like client of a ByteHouse/ClickHouse cluster: databases, tables, their DDL, keys and
 * columns. Queries run through `queryHandler`; per-table state is kept in caches made by
 * `createCache`, which `invalidateTableCaches` and `close` clear.
 */
trait ByteHouseClientLike extends AutoCloseable with Serializable {

  @transient private lazy val log: Logger = LogManager.getLogger(classOf[ByteHouseClientLike])

  final val clientId: String = UUID.randomUUID().toString

  /** Short form of the client ID, for the log lines of its caches. */
  final def cacheId: String = clientId.take(8)

  @transient private lazy val caches = Atomic(Vector.empty[Cache[_, _]])

  protected def queryHandler: JdbcRowDataQueryExecutionHandler

  def getAllDatabases(): util.Collection[String]

  def retrieveTableNames(dbName: String): util.Collection[String]

  def dropTable(dbName: String, tableName: String): Boolean

  def dropTableIfExists(dbName: String, tableName: String): Boolean

  def truncateTable(dbName: String, tableName: String): Boolean

  def retrieveTableDdl(dbName: String, tableName: String): String

  def retrieveTableColumnNames(dbName: String, tableName: String): util.Collection[String]

  def retrieveTableSchema(dbName: String, tableName: String): BasicTableSchema

  def select[T](dbName: String,
                tableName: String,
                columnNamesIncluded: Array[String],
                filterCondition: Option[String],
                querySettings: Option[String],
                convertResult: ResultSet => T): util.Collection[T]

  def addColumn(dbTable: BhQualifiedTableName, colName: String, bhColType: String, position: ColumnPosition): Unit

  def addColumnIfNotExists(dbTable: BhQualifiedTableName, colName: String, bhColType: String, position: ColumnPosition): Unit

  def dropColumn(dbTable: BhQualifiedTableName, colName: String): Unit

  def dropColumnIfExists(dbTable: BhQualifiedTableName, colName: String): Unit

  def renameColumn(dbName: String, tableName: String, oldColName: String, newColName: String): Boolean

  def modifyColumn(dbName: String, tableName: String, bhColName: String, bhColDef: String, position: ColumnPosition): Boolean

  def retrievePrimaryKey(dbName: String, tableName: String): util.Collection[String]

  def retrievePartitionKey(dbName: String, tableName: String): util.Collection[String]

  def retrieveSortingKey(dbName: String, tableName: String): util.Collection[String]

  def retrieveShardingKey(dbName: String, tableName: String): util.Collection[String]

  def retrieveUniqueKey(dbName: String, tableName: String): util.Collection[String]

  def retrieveShardsNum(clusterName: String): Int

  protected def newJdbcBatchFlushOperationHandler(dbName: String, tableName: String): JdbcBatchFlushOperationHandler[RowData]

  protected def getJdbcConnection(dbName: String, tableName: String): JdbcConnectionOctopus[_]

  protected def getJdbcConnection(dbName: String): JdbcConnectionOctopus[_]

  def executeQuery(sql: String): ResultSet = queryHandler.executeQuery(sql)

  def execute(sql: String): Boolean = queryHandler.execute(sql)

  /** Runs `f` on the query handler, one call at a time, and logs how long `sql` took. */
  def syncExecute[U](sql: String, f: JdbcRowDataQueryExecutionHandler => U): U = queryHandler.synchronized {
    val result = f(queryHandler)
    log.debug(s"[$clientId] Executed in ${queryHandler.lastExecutionTimeMillis} ms: $sql")
    result
  }

  /**
   * The offset added to timestamps written through this client, from the environment (e.g.
   * "8 hours"), if set.
   */
  def timestampOffset(): Option[Duration] =
    ByteHouseEnvVars.envFlinkWriteToByteHouseTimestampOffset.get.map(Duration(_))

  /** The table's columns as a Flink schema, loaded on first use. */
  def getCachedResolvedSchema(dbName: String, tableName: String): ResolvedSchema =
    cacheResolvedSchema.get(QualifiedTableName(dbName, tableName))

  @transient private lazy val cacheResolvedSchema: LoadingCache[QualifiedTableName, ResolvedSchema] =
    createCache[QualifiedTableName, ResolvedSchema](
      loader = dbTable => retrieveTableSchema(dbTable.dbName, dbTable.tableName).toSchemaWithPrimaryKey(Nil),
      removalListener = (dbTable, _, cause) => log.info(s"[CACHE-$cacheId] Removed schema of $dbTable: $cause")
    )

  /** A cache of this client, cleared by `invalidateTableCaches` and `close`. */
  def createCache[K <: AnyRef, V <: AnyRef](loader: K => V,
                                            removalListener: (K, V, RemovalCause) => Unit): LoadingCache[K, V] =
    CacheUtils.createLoadingCache[K, V](s"${getClass.getSimpleName}-$cacheId")(
      k => loader(k), (k, v, cause) => removalListener(k, v, cause), identity
    ).tap(cache => caches.transform(_ :+ cache))

  /** Drops the entries of the table from every cache of this client. */
  def invalidateTableCaches(dbName: String, tableName: String): Unit =
    caches().foreach(_.asMap().remove(QualifiedTableName(dbName, tableName)))

  override def close(): Unit = {
    caches().foreach(_.invalidateAll())
    queryHandler.close()
  }
}
