/*
 * Defines a closed set of file formats, each carrying the exact name that toSqlString returns for
 * SQL.
 */
package com.bytedance.bytehouse.commons

sealed abstract class FileFormat(name: String) extends Product with Serializable {
  def toSqlString: String = name
}

object FileFormat extends Serializable {
  case object Parquet extends FileFormat("Parquet")

  case object Csv extends FileFormat("CSV")
}
