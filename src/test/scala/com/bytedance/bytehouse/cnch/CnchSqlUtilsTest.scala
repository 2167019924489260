/*
 * Checks the INSERT ... INFILE text CnchSqlUtils builds, including how preloadChecksums turns into
 * a setting.
 */
package com.bytedance.bytehouse.cnch

import com.bytedance.bytehouse.commons.FileFormat
import com.bytedance.bytehouse.table.SettingsArgs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CnchSqlUtilsTest {
  @Test def insertInfileSetsPreloadFlag(): Unit = {
    // Whitespace runs collapse to one space, so only the content is compared, not the layout.
    def sql(preload: Int) = CnchSqlUtils.insertInfile("db", "t", "/dir", "f.csv", FileFormat.Csv, SettingsArgs(preloadChecksums = preload))
      .replaceAll("\\s+", " ").trim
    assertEquals("INSERT INTO `db`.`t` FORMAT CSV INFILE '/dir/f.csv' SETTINGS max_partitions_per_insert_block = 10000, " +
      "max_threads_for_cnch_dump = 2, preload_checksums_and_primary_index_cache = 0, virtual_warehouse = 'default'", sql(0))
    // Only preloadChecksums = 1 writes the flag as 1.
    assertEquals(Seq(true, false), Seq(1, 0).map(sql(_).contains("preload_checksums_and_primary_index_cache = 1")))
  }
}
