package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.SettingsClauseSetting
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils.prepareSqlColumnName
import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.commons.ChainingOps._

/** Provide way to generate UPSERT statement for ByteHouse */
object ClickhouseUpsertPartialSqlUtils {

  final private val UpdateColumnNames = "_update_columns_"

  /**
   * The addon columns added in each INSERT statement for partial columns update
   */
  private lazy val addonColumns = Seq(UpdateColumnNames, "_delete_flag_")

  /**
   * INSERT statement for Partial Columns Update
   *
   * @example
   * {{{
   * INSERT INTO tableName (key, c1, c2, c3, _update_columns_, _delete_flag_)
   * VALUES (?, ?, ?, ?, ?, ?)
   * }}}
   */
  def sqlUpsertPartial(
                        tableName: String,
                        fieldNames: Array[String],
                        insertOrIgnore: Boolean = false,
                        settings: TraversableOnce[ClickHouseSetting[_]] = Nil
                      ): String = {
    // Blank names fail here with IllegalArgumentException rather than producing malformed SQL.
    require(tableName.nonBlank, "Table Name is required")
    require(
      fieldNames.nonEmpty && fieldNames.forall(_.nonBlank),
      "Field names must be provided and each of them cannot be blank"
    )

    // Each addon column adds one "?", so two fields yield four placeholders and callers must bind
    // two extra values after the fields.
    val (columns, placeholders) = prepareSqlColumnNames(fieldNames)
    // IGNORE is added only on request, giving "INSERT IGNORE INTO ...".
    val keywordInsert = "INSERT" + (if (insertOrIgnore) " IGNORE" else "")

    // A settings clause is emitted only when at least one setting is given; otherwise this is a
    // plain VALUES insert.
    if (settings.isEmpty)
      s"$keywordInsert INTO ${tableName.backQuotedIfNot} ($columns) VALUES ($placeholders)"
    else
      s"$keywordInsert INTO ${tableName.backQuotedIfNot} ($columns) FORMAT VALUES ${SettingsClauseSetting(settings).toClause} ($placeholders)"
  }

  /** Column list and placeholder list, both extended with the addon columns */
  private def prepareSqlColumnNames(fields: Array[String]): (String, String) = prepareSqlColumnName(fields)
    .pipe(prepared =>
      (
        (prepared.colNames +: addonColumns).mkString(", "),
        (prepared.placeholders +: Seq.fill(addonColumns.size)("?")).mkString(", ")
      )
    )

}
