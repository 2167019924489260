/*
 * Pairs a JDBC ResultSet with the database and table it came from.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.source.reader

import java.sql.ResultSet

import com.bytedance.bytehouse.commons._

final case class RichClickHouseRecordV2(database: String, tableName: String, record: ResultSet) {

  override def toString: String = {
    // Shown as database.table > record, with both names passed through backQuotedIfNot.
    s"${database.backQuotedIfNot}.${tableName.backQuotedIfNot} > $record"
  }

}
