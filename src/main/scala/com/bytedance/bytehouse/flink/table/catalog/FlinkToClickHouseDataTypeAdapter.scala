/*
 * Converts Flink table data types into ClickHouse type name strings. The public adapt unwraps the
 * logical type and hands it to a private recursive adapt. That method picks a base name from the
 * type root, recurses into array elements and into map keys and values, and wraps the result in
 * Nullable when the type is nullable. The three timestamp roots share getDateTimeType.
 */
package com.bytedance.bytehouse.flink.table.catalog

import com.bytedance.bytehouse.commons._
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical._

object FlinkToClickHouseDataTypeAdapter extends DataTypeAdapter[DataType, String] {
  override def adapt(fromType: DataType): String = adapt(fromType.getLogicalType)

  /**
   * Nullability is applied at each level, so a nullable ARRAY of non-null INT gives
   * Nullable(Array(Int32)), while the inner element stays unwrapped.
   */
  private def adapt(fromType: LogicalType): String = {
    val ckType = fromType.getTypeRoot match {
      case LogicalTypeRoot.BOOLEAN => "Boolean"
      case LogicalTypeRoot.VARCHAR => "String"
      case LogicalTypeRoot.CHAR => s"FixedString(${fromType.asInstanceOf[CharType].getLength})"
      case LogicalTypeRoot.BINARY =>
        val typeInfo = fromType.asInstanceOf[BinaryType]
        s"BINARY(${typeInfo.getLength})"
      case LogicalTypeRoot.VARBINARY => "String"
      case LogicalTypeRoot.TINYINT => "Int8"
      case LogicalTypeRoot.SMALLINT => "Int16"
      case LogicalTypeRoot.INTEGER | LogicalTypeRoot.INTERVAL_YEAR_MONTH => "Int32"
      case LogicalTypeRoot.BIGINT  | LogicalTypeRoot.INTERVAL_DAY_TIME => "Int64"
      case LogicalTypeRoot.DOUBLE => "Float64"
      case LogicalTypeRoot.FLOAT => "Float32"
      case LogicalTypeRoot.DECIMAL =>
        val typeInfo = fromType.asInstanceOf[DecimalType]
        val precision = typeInfo.getPrecision
        val scale = typeInfo.getScale
        // DECIMAL(20, 0) is the one precision and scale pair mapped to UInt64; DECIMAL(10, 2), for
        // example, becomes Decimal(10, 2).
        if (precision == 20 && scale == 0) {
          "UInt64"
        } else {
          s"Decimal($precision, $scale)"
        }
      case LogicalTypeRoot.DATE => "Date"
      case LogicalTypeRoot.TIME_WITHOUT_TIME_ZONE =>
        val typeInfo = fromType.asInstanceOf[TimeType]
        val precision = typeInfo.getPrecision
        s"Time($precision)"
      case LogicalTypeRoot.TIMESTAMP_WITHOUT_TIME_ZONE =>
        val typeInfo = fromType.asInstanceOf[TimestampType]
        val precision: Int = typeInfo.getPrecision
        getDateTimeType(precision)
      case LogicalTypeRoot.TIMESTAMP_WITH_TIME_ZONE =>
        val typeInfo = fromType.asInstanceOf[ZonedTimestampType]
        val precision: Int = typeInfo.getPrecision
        getDateTimeType(precision)
      case LogicalTypeRoot.TIMESTAMP_WITH_LOCAL_TIME_ZONE =>
        val typeInfo = fromType.asInstanceOf[LocalZonedTimestampType]
        val precision: Int = typeInfo.getPrecision
        getDateTimeType(precision)
      case LogicalTypeRoot.ARRAY =>
        val typeInfo = fromType.asInstanceOf[ArrayType]
        val elemType = typeInfo.getElementType
        s"Array(${adapt(elemType)})"
      case LogicalTypeRoot.MAP =>
        val typeInfo = fromType.asInstanceOf[MapType]
        val keyType = typeInfo.getKeyType
        val valueType = typeInfo.getValueType
        s"Map(${adapt(keyType)}, ${adapt(valueType)})"
      // Any type root not matched above, for example ROW or MULTISET, fails with
      // UnsupportedOperationException instead of producing a name.
      case _ => throw new UnsupportedOperationException(s"Unsupported Flink-to-ClickHouse adaption for data type '${fromType.toString}")
    }

    if (fromType.isNullable) {
      s"Nullable($ckType)"
    } else {
      ckType
    }
  }

  /**
   * Precision 0 gives DateTime, and any positive precision such as 3 gives DateTime64(3).
   */
  private def getDateTimeType(precision: Int): String = {
    if (precision > 0) {
      s"DateTime64($precision)"
    } else {
      s"DateTime"
    }
  }
}
