/*
 * Names the system tables the connector queries, each as a qualified name in the system database.
 * Each lazy val builds its name on first access and reuses it afterwards.
 */
package com.bytedance.bytehouse

import com.bytedance.bytehouse.table.QualifiedTableName

/**
 * Internal ByteHouse system tables names.
 */
object ByteHouseSystemTables {
    lazy val clusters: QualifiedTableName = new QualifiedTableName("system", "clusters")
    lazy val cnchParts: QualifiedTableName = new QualifiedTableName("system", "cnch_parts")
    lazy val cnchTableInfo: QualifiedTableName = new QualifiedTableName("system", "cnch_table_info")
    lazy val haUniqueReplicas: QualifiedTableName = new QualifiedTableName("system", "ha_unique_replicas")
    lazy val moveBucketStatus: QualifiedTableName = new QualifiedTableName("system", "move_bucket_status")
    lazy val parts: QualifiedTableName = new QualifiedTableName("system", "parts")
}
