package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils.prepareSqlColumnName
import com.bytedance.bytehouse.commons._

object CollapsingMergeTreeSqlUtils {

  /**
   * INSERT statement for CollapsingMergeTree.
   * By inserting a [[Byte]] field at the given position to indicate the deletion of a record (1 means UPSERT; -1 means DELETE).
   *
   * @param tableName target table name
   * @param fieldNames field names
   * @param signColName the name of the field which is of type [[Byte]] and marking if it's a deletion (1: upsert; -1: delete)
   * @param signColIdx the position of the sign column in the list of columns defined in the Table DDL
   */
  def sqlUpsert(
                 tableName: String,
                 fieldNames: Array[String],
                 signColName: String,
                 signColIdx: Int,
                 settings: TraversableOnce[ClickHouseSetting[_]] = Nil
               ): String = {
    require(tableName.nonBlank)
    require(fieldNames.nonEmpty && fieldNames.forall(_.nonBlank))

    // The sign column is spliced in before quoting, so placeholders count it too: n fields give n
    // + 1 "?" to bind.
    val prepared = prepareSqlColumnName(patchSignField(fieldNames, signColName, signColIdx))
    val columns = prepared.colNames
    val placeholders = prepared.placeholders

    if (settings.isEmpty)
      s"INSERT INTO ${tableName.backQuoted} ($columns) VALUES ($placeholders)"
    else
      // Settings are comma-joined and must precede FORMAT Values.
      s"INSERT INTO ${tableName.backQuoted} ($columns) SETTINGS ${settings.map(_.toSqlString).mkString(", ")} FORMAT Values ($placeholders)"
  }

  /** Inserts the sign column at the (1-based) index */
  private def patchSignField(originalFields: Array[String], columnName: String, index: Int): Array[String] =
    // replaced = 0 inserts without overwriting; index is 1-based, so fields (a, b) with sign s at
    // 2 give (a, s, b). An index past the end appends.
    originalFields.patch(
      from = index - 1,
      other = Array(columnName),
      replaced = 0
    )

}
