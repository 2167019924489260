package com.bytedance.bytehouse.flink.connector.jdbc

object ClientCache {
  /**
   * Key of a client's cache entries. Unlike `table.QualifiedTableName`, the table name may be null:
   * such a key stands for the database as a whole.
   */
  final case class QualifiedTableName(dbName: String, tableName: String)
}
