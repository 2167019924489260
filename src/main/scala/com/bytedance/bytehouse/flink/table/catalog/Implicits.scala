/*
 * Adds extension methods for converting between Flink's ResolvedSchema and BasicTableSchema, an
 * ordered list of column names paired with type strings. Flink-to-string conversion uses a
 * caller-supplied adapter. The reverse direction always goes through
 * ClickHouseToFlinkTableDataTypeAdapter and keeps column order through ListMap. Enum8/Enum16 type
 * strings can also be parsed into number-to-name maps per column.
 */
package com.bytedance.bytehouse.flink.table.catalog

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.{DataTypeAdapter, StringOps}
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.catalog._
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.RowType

import scala.collection.JavaConverters._
import scala.collection.immutable.ListMap

object Implicits {

  // Matches Enum8/Enum16 column types and captures the list of enum entries
  final val RegexIdentifyEnumColType = ".*Enum(?:8|16)\\((.*\\d)\\)+\\s*".r
  // Matches a single enum entry such as 'name' = 1
  final val RegexExtractEnumKeyValues = "'(.*)' = (-?\\d*)".r

  final implicit class ResolvedSchemaOps(private val schema: ResolvedSchema) extends AnyVal {

    /**
     * Each column's Flink DataType is turned into a type string by the adapter, in schema column
     * order.
     */
    def toBasicTableSchema(adapter: DataTypeAdapter[DataType, String]): BasicTableSchema =
      schema.getColumns.asScala
        .map(col => col.getName -> adapter.adapt(col.getDataType))
        .pipe(cols => BasicTableSchema(cols.toSeq: _*))

  }

  final implicit class BasicTableSchemaOps(private val schema: BasicTableSchema) extends AnyVal {

    /**
     * The result is keyed by column name in schema order, so its values can become a
     * ResolvedSchema's column list.
     */
    def toFlinkPhysicalColumn: ListMap[String, Column] = schema.map {
      case (colName, colTypeStr) =>
        colName -> Column.physical(
          colName,
          ClickHouseToFlinkTableDataTypeAdapter.adapt(colTypeStr)
        )
    }

    def toRowType: RowType = {
      val fields = schema.map {
        case (colName, colTypeStr) =>
          DataTypes.FIELD(
            colName,
            ClickHouseToFlinkTableDataTypeAdapter.adapt(colTypeStr)
          )
      }.toList
      // ROW always yields a RowType logical type, so the cast holds.
      DataTypes.ROW(fields: _*).getLogicalType.asInstanceOf[RowType]
    }

    /**
     * Example: a column of type Enum8('a' = 1, 'b' = 2) maps to Map(1 -> "a", 2 -> "b"), and
     * columns of other types are dropped.
     */
    def extractEnumMappings: Map[String, Map[Int, String]] = schema.filter {
      case (colName, colType) => colType.matches(RegexIdentifyEnumColType.toString)
    }.map {
      case (colName, colType) =>
        // The filter above guarantees this match succeeds, capturing everything up to the last
        // digit, here 'a' = 1, 'b' = 2.
        val RegexIdentifyEnumColType(enumList) = colType
        val enumIntToStringMapping = enumList
          .split(",")
          .map { s =>
            // An entry that does not fit the quoted-name = number form throws a MatchError here.
            val RegexExtractEnumKeyValues(enumString, enumInt) = s.trimExtraWhitespace
            enumInt.toInt -> enumString
          }
          .toMap
        colName -> enumIntToStringMapping
    }

    /**
     * With no key names, the constraint is null and the schema has no primary key; otherwise the
     * listed columns form a constraint named PrimaryKey.
     */
    def toSchemaWithPrimaryKey(primaryKeyColumnNames: Seq[String]): ResolvedSchema = if (
      primaryKeyColumnNames.isEmpty
    ) new ResolvedSchema(
      toFlinkPhysicalColumn.values.toList.asJava,
      List.empty[WatermarkSpec].asJava,
      null
    )
    else new ResolvedSchema(
      toFlinkPhysicalColumn.values.toList.asJava,
      List.empty[WatermarkSpec].asJava,
      UniqueConstraint.primaryKey("PrimaryKey", primaryKeyColumnNames.asJava)
    )

  }

}
