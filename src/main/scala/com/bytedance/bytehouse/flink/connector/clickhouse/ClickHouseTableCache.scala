/*
 * Holds ClickHouse table metadata per qualified table name in two concurrent maps, filled lazily
 * on first lookup over a JDBC statement holder supplied by the subclass. getTable reads and caches
 * the table itself. getTableInfo derives enum mappings and an ordered column-to-Flink-type map
 * from that table, so a cold getTableInfo fills both maps. evict drops both entries together so
 * the next lookup reads the table again.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import java.util.concurrent.ConcurrentHashMap

import scala.collection.immutable.ListMap

import com.bytedance.bytehouse.jdbc.JdbcOpsUtils._
import com.bytedance.bytehouse.ByteHouseConstants
import com.bytedance.bytehouse.clickhouse.ClickHouseTable
import com.bytedance.bytehouse.clickhouse.ClickHouseTable.ClickHouseTableType
import com.bytedance.bytehouse.flink.table.catalog.Implicits._
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.jdbc.JdbcStatementOctopus
import com.bytedance.bytehouse.table.QualifiedTableName

import org.apache.flink.table.types.DataType
import org.apache.logging.log4j.{Level, LogManager, Logger}

abstract class ClickHouseTableCache extends JdbcStatementOctopus.JdbcStatementOctopusGetter {
  @transient lazy val log: Logger = LogManager.getLogger(this.getClass)

  import ClickHouseTableCache.TableInformation
  /**
   * Subclasses supply the log level used implicitly by the JDBC calls and the table type passed to
   * the table lookup.
   */
  implicit protected val jdbcLogLevel: Level
  protected val clickHouseTableType: ClickHouseTableType

  private val tableCache = new ConcurrentHashMap[QualifiedTableName, ClickHouseTable]
  private val tableInfoCache = new ConcurrentHashMap[QualifiedTableName, TableInformation]
  def tableSchemaFields: (String, String) = ByteHouseConstants.DescribeTableResultField

  def getTable(qualifiedTableName: QualifiedTableName): ClickHouseTable = {
    // The check and the fetch are not atomic: two threads missing the same name may both query,
    // and the later put wins. If retrieval throws, nothing is cached and the exception reaches the
    // caller.
    if (!tableCache.containsKey(qualifiedTableName)) retrieveTable(qualifiedTableName)
    tableCache get qualifiedTableName
  }

  def getTableInfo(qualifiedTableName: QualifiedTableName): TableInformation = {
    if (!tableInfoCache.containsKey(qualifiedTableName)) retrieveTableInfo(qualifiedTableName)
    tableInfoCache get qualifiedTableName
  }

  def putTable(qualifiedTableName: QualifiedTableName, table: ClickHouseTable): Unit = {
    // Both put methods skip retrieval, overwrite any cached entry for the name and log a warning
    // on each call.
    log.warn("Running .putTable on ClickHouseTableCache, this method is not supposed to be used in prod")
    tableCache.put(qualifiedTableName, table)
  }

  def putTableInfo(qualifiedTableName: QualifiedTableName, tableInfo: TableInformation): Unit = {
    log.warn("Running .putTableInfo on ClickHouseTableCache, this method is not supposed to be used in prod")
    tableInfoCache.put(qualifiedTableName, tableInfo)
  }

  /**
   * Removing from both maps keeps the derived info from outliving its table entry; evicting a name
   * that is not cached does nothing.
   */
  def evict(qualifiedTableName: QualifiedTableName): Unit = {
    tableCache.remove(qualifiedTableName)
    tableInfoCache.remove(qualifiedTableName)
  }

  private def retrieveTable(qualifiedTableName: QualifiedTableName): Unit = {
    log.debug(s"Caching table: $qualifiedTableName")

    val (dbName, tableName) = (qualifiedTableName.dbName, qualifiedTableName.tableName)
    val jdbcStatementOctopus = getJdbcStatementOctopus(dbName, tableName)

    // The statement holder is opened for each retrieval and closed as soon as the table is read or
    // fails to be, before the table is cached.
    Using.resource(jdbcStatementOctopus)(retrieveClickHouseTable(_)(dbName, tableName, clickHouseTableType)) tap { table =>
      tableCache.put(qualifiedTableName, table)
    }
  }

  private def retrieveTableInfo(qualifiedTableName: QualifiedTableName): Unit = {
    // Goes through getTable, so the table is fetched and cached first if absent, and the info is
    // built from that cached table.
    val table = getTable(qualifiedTableName)
    val tableEnumMappings = table.schema.extractEnumMappings
    val colNameToDataTypeMap: ListMap[String, DataType] =
      // ListMap keeps the column order produced by the schema conversion, mapping each column name
      // to its Flink data type.
      table.schema.toFlinkPhysicalColumn.map { case (k, v) => (k, v.getDataType) }
    tableInfoCache.put(qualifiedTableName, TableInformation(tableEnumMappings, colNameToDataTypeMap))
  }
}

object ClickHouseTableCache extends Serializable {
  case class TableInformation(tableEnumMappings: Map[String, Map[Int, String]],
                              colNameToDataType: ListMap[String, DataType])
}
