/*
 * Runs the SQL text builders of ClickHouseSqlUtils, CollapsingMergeTreeSqlUtils, ByteHouseSql and
 * SelectStatementBuilder against the local server, comparing both the built text and its results
 * on one CollapsingMergeTree table. Forms with ON CLUSTER are only compared as text.
 */
package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.LocalClickHouse
import com.bytedance.bytehouse.LocalClickHouse.{execute, query}
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.{SettingsClauseSetting, WhereClauseSetting}
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils._
import com.bytedance.bytehouse.sql.{ByteHouseSql, SelectStatementBuilder}
import com.bytedance.bytehouse.table.QualifiedTableName
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.util.Using

class ClickHouseSqlUtilsTest {
  private val db = "test_clickhouse_sql_utils"

  @Test def statementsRunOnServer(): Unit = {
    LocalClickHouse.assumeServer()
    execute(s"CREATE DATABASE IF NOT EXISTS $db", s"DROP TABLE IF EXISTS $db.t",
      s"CREATE TABLE $db.t (id UInt64, sign Int8, s String) ENGINE = CollapsingMergeTree(sign) ORDER BY id")

    // INSERT: the sign column goes in at its 1-based position, with its own placeholder
    val insert = CollapsingMergeTreeSqlUtils.sqlUpsert("t", Array("id", "s"), "sign", 2)
    assertEquals("INSERT INTO `t` (`id`, `sign`, `s`) VALUES (?, ?, ?)", insert)
    Using.resource(LocalClickHouse.connect(db)) { conn =>
      Using.resource(conn.prepareStatement(insert)) { ps =>
        Seq((1L, 1, "a"), (2L, -1, "b")).foreach { case (id, sign, s) =>
          // Parameter indices follow the built column order: id, sign, s.
          ps.setLong(1, id); ps.setInt(2, sign); ps.setString(3, s); ps.addBatch()
        }
        ps.executeBatch()
      }
      // a table of the connection's database, with settings
      val sql = sqlSelectWithSettings("t", Array("s"), Some("id = 2"), SettingsClauseSetting.of(ClickHouseSettings.MaxThreads(2)))
      // The table name is unqualified, so it resolves against the database the connection was
      // opened on.
      assertEquals("SELECT `s` FROM `t` WHERE id = 2 SETTINGS max_threads = 2", sql)
      Using.resource(conn.createStatement().executeQuery(sql))(rs => assertEquals("b", { rs.next(); rs.getString(1) }))
    }
    // Here the builder qualifies the table, so it runs on a connection to the default database.
    assertEquals(Seq(Seq("1", "1", "a")), query(sqlSelect(Array("id", "sign", "s"), db, "t", WhereClauseSetting.of("id = 1"))))
    // a re-used builder replaces its predicate
    val builder = new SelectStatementBuilder().select(Array("s")).from(db, "t")
    assertEquals(Seq(Seq("a")), query(builder.where("id = 1").build()))
    // If the first predicate were kept, id = 1 AND id = 2 AND sign = -1 would match no row;
    // getting b shows it was replaced.
    assertEquals(Seq(Seq("b")), query(builder.whereForall(Seq("id = 2", "sign = -1")).build()))

    assertEquals(Seq(Seq("t")), query(sqlShowTables(db)))
    assertEquals(Seq(Seq("id", "UInt64"), Seq("sign", "Int8"), Seq("s", "String")), query(sqlDescribeTable(db, "t")).map(_.take(2)))
    // The server adds index_granularity = 8192 to the stored DDL though the CREATE never named it.
    assertEquals(s"CREATE TABLE $db.t ( id UInt64, sign Int8, s String) ENGINE = CollapsingMergeTree(sign) ORDER BY id SETTINGS index_granularity = 8192",
      compact(query(sqlShowCreateTable(db, "t")).head.head))
    // Cluster two_shards spans both local instances, so two distinct shards are counted.
    assertEquals(Seq(Seq("2")), query(sqlCountDistinctShards("two_shards")))

    // 18.16 has no ON CLUSTER: the cluster forms are checked as text, the single-server forms run
    assertEquals(s"TRUNCATE TABLE `$db`.`t` ON CLUSTER `c`", sqlTruncateTable("c", db, "`t`"))
    assertEquals(s"DROP TABLE IF EXISTS `$db`.`t` ON CLUSTER `c` SYNC", sqlDropTableIfExists("c", db, "t"))
    assertEquals(s"DROP TABLE `$db`.`t` ON CLUSTER `c` SYNC", sqlDropTable("c", db, "t"))
    val t = QualifiedTableName(db, "t")
    execute(ByteHouseSql.sqlTruncateTable(t))
    assertEquals(Seq(Seq("0")), query(s"SELECT count() FROM $t"))
    // The second statement targets an already dropped table, so IF EXISTS keeps it from failing.
    execute(ByteHouseSql.sqlDropTable(t), ByteHouseSql.sqlDropTableIfExists(t))
    assertEquals(Nil, query(sqlShowTables(db)))
  }
}
