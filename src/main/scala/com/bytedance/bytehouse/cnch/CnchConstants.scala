/*
 * Holds fixed names for the JDBC scheme, system tables, transaction fields and key fields, plus
 * the result columns that each gateway version returns. GatewayV1 and GatewayV2 expose the same
 * three members, so callers can pick one version and read its fields by the same names.
 */
package com.bytedance.bytehouse.cnch

import com.bytedance.bytehouse.ByteHouseConstants

object CnchConstants {
  final val CnchJdbcScheme = "bytehouse"

  final val PartitionTable = "cnch_parts"
  final val CnchTablesTable = "cnch_tables"
  final val TransactionsTable = "transactions"
  final val CnchSettingsTable = "settings"
  final val ClusterShardNum = 64
  final val TxnIdField = "txn_id"
  final val TxnCommitTimestampField = "commit_ts"

  final val PartitionKeyField = "PartitionKey"
  final val UniqueKeyField = "UniqueKey"

  /**
   * The order is partition key first, then unique key.
   */
  final val UpsertKeyFields = Array(PartitionKeyField, UniqueKeyField)

  final val LookupProfile = "lookupProfile"

  object GatewayV1 {
    final val ShowTablesResultField: String = "Name"
    final val DescribeTableResultField = ("Name", "Type")
    final val ShowCreateTableResultField = "Query"
  }

  object GatewayV2 {
    final val ShowTablesResultField: String = "name"
    /**
     * Unlike the literal tuple in V1, this value comes from ByteHouseConstants, so changing that
     * constant changes the V2 describe columns.
     */
    final val DescribeTableResultField = ByteHouseConstants.DescribeTableResultField
    final val ShowCreateTableResultField = "statement"
  }

  final val TableSettingFields = ("Key", "Value")

}
