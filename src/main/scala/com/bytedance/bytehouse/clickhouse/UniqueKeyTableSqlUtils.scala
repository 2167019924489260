/*
 * Builds a parameterised INSERT statement for a table that carries a delete-flag column. sqlUpsert
 * checks the table and field names, then picks a helper that appends that column with either a
 * bound placeholder or a literal flag value. It then emits INSERT or INSERT IGNORE, and adds a
 * settings clause when any settings are given.
 */
package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.commons._

object UniqueKeyTableSqlUtils {

  /**
   * The flag is written as a literal into the VALUES list: Update writes 0 and Delete writes 1.
   */
  sealed abstract class Op(val flag: Int)

  case object Update extends Op(0)

  case object Delete extends Op(1)

  final val DeleteFlagColumnName = "_delete_flag_"

  def sqlUpsert(
      tableName: String,
      fieldNames: Array[String],
      flagOpt: Option[Op] = None,
      insertOrIgnore: Boolean = false,
      settings: TraversableOnce[ClickHouseSetting[_]] = Nil
  ): String = {
    require(tableName.nonBlank, "Table Name is required")
    require(
      fieldNames.nonEmpty && fieldNames.forall(_.nonBlank),
      "Fields are provided and non-blank"
    )

    // With Delete, the placeholders end in ", 1". With no op, they end in an extra "?" that the
    // caller must bind with the flag value.
    val (columns, placeholders) = flagOpt match {
      case Some(op) => prepareSqlColumnNamesWithFlag(fieldNames, op.flag)
      case None     => prepareSqlColumnNames(fieldNames)
    }

    import ClickHouseSqlClauseUtils._

    val keywordInsert = "INSERT" + (if (insertOrIgnore) " IGNORE" else "")

    if (settings.isEmpty) {
      s"$keywordInsert INTO ${tableName.backQuotedIfNot} ($columns) VALUES ($placeholders)"
    } else {
      s"$keywordInsert INTO ${tableName.backQuotedIfNot} ($columns) FORMAT VALUES ${SettingsClauseSetting(settings).toClause} ($placeholders)"
    }
  }

  private def prepareSqlColumnNames(fields: Array[String]): (String, String) = {
    val ClickHouseSqlUtils.PreparedColumnNames(colNames, placeholders) = ClickHouseSqlUtils.prepareSqlColumnName(fields)
    (colNames + s", $DeleteFlagColumnName", placeholders + ", ?")
  }

  private def prepareSqlColumnNamesWithFlag(
      fields: Array[String],
      flag: Int
  ): (String, String) = {
    val ClickHouseSqlUtils.PreparedColumnNames(colNames, placeholders) = ClickHouseSqlUtils.prepareSqlColumnName(fields)
    (colNames + s", $DeleteFlagColumnName", placeholders + s", $flag")
  }

}
