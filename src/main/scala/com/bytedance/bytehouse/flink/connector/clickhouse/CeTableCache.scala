/*
 * Configures a ClickHouseTableCache for the CE table type, taking its JDBC log level from config
 * and opening a server JDBC statement for any requested database and table.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse
 
 import java.sql.Driver
 
 import com.bytedance.bytehouse.clickhouse.ClickHouseTable
 import com.bytedance.bytehouse.flink.connector.clickhouse.util.ClickHouseUtils
 import com.bytedance.bytehouse.jdbc.JdbcStatementOctopus
 
 case class CeTableCache(config: ClickHouseConfig) extends ClickHouseTableCache {
   override protected val clickHouseTableType: ClickHouseTable.CeTableType.type = ClickHouseTable.CeTableType
   override implicit protected val jdbcLogLevel: org.apache.logging.log4j.Level = config.typedJdbcLogLevel
 
   override def getJdbcStatementOctopus[T <: Driver](dbName: String,
                                                     tableName: String): JdbcStatementOctopus[T] =
     // Only database and tableName differ from config in the copy passed here; every other
     // connection setting comes from config.
     ClickHouseUtils.getServerJdbcStatement(None, config.copy(database = dbName, tableName = tableName))
 }
