package com.bytedance.bytehouse.flink.connector.clickhouse.util

import com.bytedance.bytehouse.clickhouse.{ClickHouseSetting, ClickhouseUpsertPartialSqlUtils, CollapsingMergeTreeSqlUtils, UniqueKeyTableSqlUtils}
import com.bytedance.bytehouse.cnch.CnchSqlUtils
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig

/**
 * The INSERT statements of the sink, into the configured table of each shard, with the query
 * settings. Values are parameters. A table with a sign column gets the CollapsingMergeTree form.
 */
object ByteHouseCeSqlUtils {

  def sqlInsert(fieldNames: Array[String], config: ClickHouseConfig): String =
    config.signColumnIndex match {
      case Some(idx) => sqlCollapsing(fieldNames, config, idx)
      case None => CnchSqlUtils.sqlInsertWithSettings(config.tableName, fieldNames, settings = settingsOf(config))
    }

  /** With the delete flag as a literal */
  def sqlUpsert(fieldNames: Array[String], config: ClickHouseConfig, op: UniqueKeyTableSqlUtils.Op): String =
    config.signColumnIndex match {
      case Some(idx) => sqlCollapsing(fieldNames, config, idx)
      case None => UniqueKeyTableSqlUtils.sqlUpsert(config.tableName, fieldNames, Some(op), settings = settingsOf(config))
    }

  /** With the delete flag (and, for a partial update, the update columns) as parameters */
  def sqlUpsert(fieldNames: Array[String], config: ClickHouseConfig, isPartial: Boolean): String =
    if (isPartial) ClickhouseUpsertPartialSqlUtils.sqlUpsertPartial(config.tableName, fieldNames, settings = settingsOf(config))
    else UniqueKeyTableSqlUtils.sqlUpsert(config.tableName, fieldNames, settings = settingsOf(config))

  private def sqlCollapsing(fieldNames: Array[String], config: ClickHouseConfig, signColIdx: Int): String =
    CollapsingMergeTreeSqlUtils.sqlUpsert(config.tableName, fieldNames, config.collapsingSignColumnName.get, signColIdx, settingsOf(config))

  private def settingsOf(config: ClickHouseConfig): Seq[ClickHouseSetting[_]] =
    config.querySettings.toSeq.flatMap(ClickHouseSetting.parse)
}
