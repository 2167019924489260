/*
 * Checks that SQL produced by the table helpers is accepted by a real Flink table environment.
 * Generated CREATE TABLE statements and a DROP are joined into one script, an INSERT is appended,
 * and the script is split again. Each statement is parsed and sorted into an operation type; the
 * INSERT is then run inside a statement set against a datagen source.
 */
package com.bytedance.bytehouse.flink.table

import com.bytedance.bytehouse.flink.table.FlinkOperationType._
import org.apache.flink.table.api.ResultKind
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class TableUtilsTest {

  @Test
  def generatedSqlRunsInTableEnvironment(): Unit = {
    val columns = Seq("`id` BIGINT", "`name` STRING")
    val script = TableUtils.combineSqlStatements(Array(
      FlinkSqlUtils.sqlCreateTable("src", columns, Seq("id"), isPartitionable = false, Nil,
        Seq("'connector' = 'datagen'", "'number-of-rows' = '5'")),
      FlinkSqlUtils.sqlCreateTable("dst", columns, Nil, isPartitionable = false, Nil, Seq("'connector' = 'blackhole'")),
      "DROP TABLE IF EXISTS tmp"))
    // The string literal holds a semicolon and an escaped quote, so the split must skip separators
    // inside quotes to keep four statements.
    val insert = "INSERT INTO dst SELECT id, 'x;''y' FROM src"
    val statements = TableUtils.splitSqlStatements(script + insert)
    assertEquals(4, statements.length)
    assertEquals(insert, statements(3))

    val tEnv = TableUtils.createTemporaryTableEnvironment().get
    val parser = TableUtils.getParser(tEnv)
    def typeOf(sql: String) = FlinkOperationType.fromFlinkOp(parser.parse(sql).get(0))
    // The options come back without their surrounding quotes.
    assertEquals(DDLCreate("src", Map("connector" -> "datagen", "number-of-rows" -> "5")), typeOf(statements(0)))
    // The CREATE statements are run before the INSERT and SELECT are parsed, since parsing those
    // needs `src` and `dst` to exist.
    statements.take(3).foreach(tEnv.executeSql)
    assertEquals(DDLOthers, typeOf(statements(2)))
    assertEquals(DML("dst"), typeOf(insert))
    assertEquals(DQL, typeOf("SELECT * FROM src"))
    assertEquals(Others, typeOf("SHOW TABLES"))

    // The statement set wrapper runs the INSERT as one job; `await` waits for it to finish.
    val result = tEnv.executeSql(FlinkSqlUtils.sqlExecuteStatementSet(Array(insert)))
    assertEquals(ResultKind.SUCCESS_WITH_CONTENT, result.getResultKind)
    result.await()
    // The datagen source is limited to 5 rows by `number-of-rows`.
    assertEquals(5, tEnv.executeSql("SELECT id FROM src").collect().asScala.size)
  }
}
