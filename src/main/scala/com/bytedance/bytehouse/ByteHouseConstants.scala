/*
 * Holds the fixed names and numbers the connector uses with ByteHouse and ClickHouse: URL schemes
 * and ports, system database and table names, column names read from system tables and query
 * results, binlog field names, and the supported Date32 and DateTime64 bounds. Each one is a final
 * val in a single object, so callers read them directly and nothing changes at run time. The date
 * bounds are all derived from the same two calendar days when the object is initialised, so their
 * day, second, Instant and Timestamp forms agree with one another.
 */
package com.bytedance.bytehouse

import java.sql.Timestamp
import java.time.{Instant, LocalDate, LocalDateTime, LocalTime, ZoneOffset}

/**
 * Various ByteHouse related constants
 */
object ByteHouseConstants {
    final val CnchJdbcScheme: String                       = "bytehouse"
    /**
     * These final vals have no type annotation, so Scala treats them as constant definitions and
     * inlines them at each use; code that uses them must be recompiled after a change.
     */
    final val ByteHouseCdwGatewayTcpPort                   = 19000
    final val ClickHouseHttpPort                           = 8123
    final val ClickHouseJdbcScheme: String                 = "clickhouse"
    final val SystemDatabase: String                       = "system"
    final val TablesTable: String                          = "tables"
    final val ClustersTable: String                        = "clusters"
    final val CnchBinlogs: String                          = "cnch_binlogs"
    /**
     * The string has no s interpolator, so the dollar sign is literal text and not a substitution.
     */
    final val BinlogTableSuffix: String                    = "$binlog"
    final val CnchMaxBsn: String                           = "max_bsn"
    final val CnchMinBsn: String                           = "min_bsn"
    final val CnchBsn: String                              = "bsn"
    final val CnchBinlogEventType: String                  = "binlog_event_type"
    final val CnchBinlogBsn: String                        = "_binlog_bsn"
    final val CnchBinlogRowNum: String                     = "rows_count"
    final val CnchBinlogBsnRowNum: String                  = "_part_row_number"
    final val CnchBinlogShardId: String                    = "binlog_shard_id"
    final val CnchShardStats: String                       = "shard_stats"
    final val CnchBinlogCommitTime: String                 = "commit_time"
    final val ClusterIdField: String                       = "cluster"
    final val ShardNumberField: String                     = "shard_num"
    final val ShardCountField: String                      = "shard_count"
    final val ShardIpField: String                         = "ip"
    final val ShardIpv4Field: String                       = "ipv4"
    final val ShardIpv6Field: String                       = "ipv6"
    final val ShardPortField: String                       = "port"
    final val HostAddressField: String                     = "host_address"
    final val EniIp: String                                = "eni_ip"
    final val TablePartitionIdField: String                = "_partition_id"
    final val ColumnsTable: String                         = "columns"
    final val PositionField: String                        = "position"
    /**
     * The key and the value are stored together as one key=value string.
     */
    final val CommonTableLocalType: String                 = "common_table_type=LOCAL"
    /**
     * Holds the same text as ShowTablesResultField, since both results are read from a column
     * called name.
     */
    final val ShowDatabasesResultField: String             = "name"
    final val DeleteFlagField: String                      = "_delete_flag_"
    final val UpdateColumnsField: String                   = "_update_columns_"
    final val ShowTablesResultField: String                = "name"
    /**
     * Holds the column names for describe results as a pair: the first reads a column's name and
     * the second reads its type.
     */
    final val DescribeTableResultField: (String, String)   = "name" -> "type"
    final val ShowCreateTableResultField: String           = "statement"
    final val MoveBucketPhaseField: String                 = "phase"
    final val TableIsReadOnlyKey: String                   = "table_is_read_only"
    // Supported value range of Date32 and DateTime64
    final val Date32Min: Int                             = LocalDate.of(1925, 1, 1).toEpochDay.toInt
    final val Date32Max: Int                             = LocalDate.of(2283, 11, 11).toEpochDay.toInt
    final val DateTime64MinEpochSeconds: Long            =
        // This is the UTC start of the first day, so -16436 × 86400 = -1420070400 seconds.
        LocalDateTime.of(LocalDate.of(1925, 1, 1), LocalTime.MIN).toEpochSecond(ZoneOffset.UTC)
    final val DateTime64MaxEpochSeconds: Long            =
        // LocalTime.MAX carries nanoseconds up to .999999999, but toEpochSecond drops them, so
        // this value is the last whole second of 2283-11-11 in UTC.
        LocalDateTime.of(LocalDate.of(2283, 11, 11), LocalTime.MAX).toEpochSecond(ZoneOffset.UTC)
    /**
     * These Instants are built from whole seconds only, so they and the Timestamps below have zero
     * nanoseconds.
     */
    final val DateTime64MinInstant: Instant              = Instant.ofEpochSecond(DateTime64MinEpochSeconds)
    final val DateTime64MaxInstant: Instant              = Instant.ofEpochSecond(DateTime64MaxEpochSeconds)
    final val DateTime64MinTimestamp: Timestamp          = Timestamp.from(DateTime64MinInstant)
    final val DateTime64MaxTimestamp: Timestamp          = Timestamp.from(DateTime64MaxInstant)
    final val ShardHost: String                            = "host"
    final val ShardTcpPort: String                         = "tcpPort"
    final val ShardHttpPort: String                        = "http_port"
    final val ShardEngine: String                          = "engine"
    final val ShardReplicaStatus: String                   = "status"
    final val ShardReplicaName: String                     = "replica_name"
    final val IsShardLeaderReplica: String                 = "is_leader"
    final val IsShardReadOnly: String                      = "is_readonly"
    final val IsShardBucket: String                        = "is_bucket"
    final val DoradoCnchUsername: String                   = "dts_user"
    final val DoradoCnchPassword: String                   = "PLACEHOLDER_PASSWORD"
    final val DoradoCnchWorkerProtocol: String             = "tcp"
    final val DoradoCeUsername: String                     = "dba"
    final val DoradoCePassword: String                     = "PLACEHOLDER_PASSWORD"
}
