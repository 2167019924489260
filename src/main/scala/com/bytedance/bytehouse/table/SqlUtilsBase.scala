/*
 * Gives SQL helper traits a qualifier that back-quotes `db`.`table`, failing with
 * IllegalArgumentException when either name is blank.
 */
package com.bytedance.bytehouse.table

import com.bytedance.bytehouse.commons.{SqlFormatUtils, StringOps}

trait SqlUtilsBase extends SqlFormatUtils {

  /** Back-quoted `db`.`table`; both names must be non-blank. */
  protected def validateAndQualify(dbName: String, tableName: String): String = {
    require(dbName.nonBlank, "database name must not be blank")
    require(tableName.nonBlank, "table name must not be blank")
    s"${dbName.backQuotedIfNot}.${tableName.backQuotedIfNot}"
  }
}
