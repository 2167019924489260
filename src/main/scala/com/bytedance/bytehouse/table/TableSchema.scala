/*
 * Builds and queries table schemas held as ListMaps from column name to column type, in insertion
 * order. The factory validates the entries. The implicit ops class exposes names and types,
 * filters by a whitelist of names, and renders SQL column definitions.
 */
package com.bytedance.bytehouse.table

import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.commons.ChainingOps._

import scala.collection.immutable.ListMap

/** Table schema representation as an ordered map of (columnName -> columnType) entries.
 *  Order of the columns is kept as inserted.
 */
object TableSchema {
  type BasicTableSchema = ListMap[String, String]

  object BasicTableSchema {
    val empty: ListMap[String, String] = ListMap.empty

    def apply(xs: (String, String)*): BasicTableSchema =
      // Folding with + means a repeated column name keeps only its last type. The requires then
      // reject an empty result, or any name or type failing nonBlank, with an
      // IllegalArgumentException.
      xs.foldLeft(empty)(_ + _)
        .tap { schema =>
          require(schema.nonEmpty)
          require(
            schema.forall {
              case (colName, colType) =>
                colName.nonBlank && colType.nonBlank
            }
          )
        }

  }

  implicit final class BasicTableSchemaOps(private val schema: BasicTableSchema) extends AnyVal {

    def columnNames: Iterable[String] = schema.keys
    def columnTypes: Iterable[String] = schema.values

    def filterByColumnNames(columnNamesIncluded: Iterable[String]): BasicTableSchema =
      // An empty whitelist returns the whole schema unchanged rather than an empty schema.
      if (columnNamesIncluded.isEmpty) {
        schema
      } else {
        // Requested names go through trim and removeBackQuotesIfExists before matching, while
        // schema keys are compared exactly as stored.
        val whitelistedColNames = columnNamesIncluded
          .map(_.trim.removeBackQuotesIfExists())
          .toSet

        schema.filter {
          case (colName, _) =>
            whitelistedColNames.contains(colName)
        }
      }

    def toSqlColumns: Iterable[String] = toSqlColumns(" ")

    /**
     * Columns keep schema order; for example, id with type Int and the default separator gives
     * backQuotedIfNot of id followed by " Int".
     */
    def toSqlColumns(sep: String): Iterable[String] =
      mapColumns((colName, colType) => s"${colName.backQuotedIfNot}$sep$colType")

    private def mapColumns[B](f: (String, String) => B): Iterable[B] = schema.map {
      case (colName, colType) => f(colName, colType)
    }
  }
}
