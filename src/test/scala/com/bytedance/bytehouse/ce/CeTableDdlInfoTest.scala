/*
 * Creates MergeTree and ReplacingMergeTree local tables with Distributed tables over them on the
 * local server, reads each table's SHOW CREATE TABLE text, and checks the clause texts and column
 * names that CeDistributedTableDdlInfo and CeLocalTableDdlInfo take from it. A unique-key DDL the
 * server cannot create is checked as a literal.
 */
package com.bytedance.bytehouse.ce

import com.bytedance.bytehouse.LocalClickHouse
import com.bytedance.bytehouse.LocalClickHouse.{execute, query}
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils.{capturePartialUpdateMode, captureUniqueKey, sqlShowCreateTable}
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class CeTableDdlInfoTest {
  private val db = "test_ce_table_ddl_info"

  /**
   * First column of the single result row, the CREATE statement text.
   */
  private def ddl(table: String) = query(sqlShowCreateTable(db, table)).head.head

  @Test def keysFromServerDdl(): Unit = {
    LocalClickHouse.assumeServer()
    // Tables are dropped and recreated on each run, so the test starts from the same schema every
    // time.
    execute(s"CREATE DATABASE IF NOT EXISTS $db",
      s"DROP TABLE IF EXISTS $db.mt_local", s"DROP TABLE IF EXISTS $db.rmt_local", s"DROP TABLE IF EXISTS $db.mt", s"DROP TABLE IF EXISTS $db.rmt",
      s"CREATE TABLE $db.mt_local (id UInt64 COMMENT 'ORDER BY x', d Date, s String) ENGINE = MergeTree PARTITION BY toYYYYMM(d) ORDER BY (id, s) PRIMARY KEY id",
      s"CREATE TABLE $db.rmt_local (id UInt64, v UInt32) ENGINE = ReplacingMergeTree(v) ORDER BY tuple()",
      s"CREATE TABLE $db.mt AS $db.mt_local ENGINE = Distributed(two_shards, $db, mt_local, intHash64(id))",
      s"CREATE TABLE $db.rmt AS $db.rmt_local ENGINE = Distributed(test_shard_localhost, $db, rmt_local)")

    val mtDistributed = CeDistributedTableDdlInfo(ddl("mt"))
    // The distributed DDL names its local table, whose own DDL is then read and paired with it.
    val mt = CeTableDdlInfo(mtDistributed, CeLocalTableDdlInfo(ddl(mtDistributed.localTableName())))
    assertEquals("mt_local", mt.localTableName())
    assertEquals("intHash64(id)", mtDistributed.exprSharding)
    assertEquals(Seq("id"), mt.colNamesSharding.toSeq)
    // The column comment holds the text ORDER BY x, so the expected id and s show the comment is
    // not taken for the clause.
    assertEquals(Seq("id", "s"), mt.colNamesOrderBy.toSeq)
    assertEquals(Seq("id"), mt.colNamesPrimaryKey.toSeq)
    // PARTITION BY toYYYYMM(d) yields only the variable d, not the function name.
    assertEquals(Seq("d"), mt.colNamesPartitionBy.toSeq)
    assertEquals(Nil, mt.colNamesUniqueKey.toSeq)

    val rmtDistributed = CeDistributedTableDdlInfo(ddl("rmt"))
    val rmt = CeTableDdlInfo(rmtDistributed, CeLocalTableDdlInfo(ddl(rmtDistributed.localTableName())))
    assertEquals("rmt_local", rmt.localTableName())
    // The rmt Distributed engine has no sharding argument and the local table no primary key or
    // partition, so those read as empty strings; ORDER BY tuple() keeps its text.
    assertEquals(Seq("", "tuple()", "", ""), Seq(rmtDistributed.exprSharding, rmt.local.exprOrderBy, rmt.local.exprPrimaryKey, rmt.local.exprPartitionBy))
    // tuple() has no arguments, so no clause yields any column name.
    assertEquals(Nil, (rmt.colNamesSharding ++ rmt.colNamesOrderBy ++ rmt.colNamesPrimaryKey ++ rmt.colNamesPartitionBy).toSeq)
    // A local MergeTree DDL has no Distributed engine to name a local table, so asking for one
    // throws.
    assertThrows(classOf[IllegalArgumentException], () => CeDistributedTableDdlInfo(ddl("rmt_local")).localTableName())

    // unique key and partial update mode (a DDL that 18.16 cannot create), and their absence
    val unique = "CREATE TABLE db.u (`a` UInt64, `b` String) ENGINE = CnchMergeTree ORDER BY a UNIQUE KEY (a, `b`) SETTINGS enable_unique_partial_update = 1"
    // The unique key keeps its text as written, back-quotes included, and the setting value 1
    // becomes Some(1).
    assertEquals(("(a, `b`)", Some(1)), (captureUniqueKey(unique), capturePartialUpdateMode(unique)))
    // Column names come out with back-quotes removed: `b` becomes b.
    assertEquals(Seq("a", "b"), CeLocalTableDdlInfo(unique).colNamesUniqueKey.toSeq)
    // Absence reads as an empty key text and None, not as an error.
    assertEquals(("", None), (captureUniqueKey(ddl("mt_local")), capturePartialUpdateMode(ddl("mt_local"))))
  }
}
