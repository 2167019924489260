/*
 * Checks that DdlType.parse sorts DDL statements into their kinds regardless of case and line
 * breaks, and throws UnsupportedDdlException for statements outside those kinds.
 */
package com.bytedance.bytehouse.sql

import com.bytedance.bytehouse.sql.DdlType._
import com.bytedance.bytehouse.sql.SqlExceptions.UnsupportedDdlException
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class DdlTypeTest {
  @Test def classifiesStatements(): Unit = {
    // Covers several forms per kind: RENAME TO on ALTER counts as a table rename, ADD without
    // COLUMN is still AddColumn, and CHANGE counts as ModifyColumn.
    val cases = Seq(
      "create table t (a int)" -> CreateTable,
      "DROP TABLE IF EXISTS t" -> DropTable,
      "TRUNCATE TABLE t" -> TruncateTable,
      "RENAME TABLE a TO b" -> RenameTable,
      "ALTER TABLE t RENAME TO u" -> RenameTable,
      "ALTER TABLE `db`.`t` RENAME COLUMN a TO b" -> RenameColumn,
      "ALTER TABLE t ADD COLUMN c INT UNSIGNED NOT NULL\nAFTER a" -> AddColumn,
      "ALTER TABLE t ADD c INT" -> AddColumn,
      "ALTER TABLE t DROP COLUMN c" -> DropColumn,
      "ALTER TABLE t MODIFY COLUMN c BIGINT" -> ModifyColumn,
      "ALTER TABLE t CHANGE c d BIGINT" -> ModifyColumn)
    assertEquals(cases.map(_._2), cases.map(c => DdlType.parse(c._1)))
    Seq("ALTER TABLE t ADD INDEX i (a)", "ALTER TABLE t DROP PRIMARY KEY", "CREATE DATABASE d")
      .foreach(s => assertThrows(classOf[UnsupportedDdlException], () => DdlType.parse(s)))
  }
}
