/*
 * Maps Flink logical types to ClickHouse type names for a row serializer built on RowSerializer,
 * to which it passes the optional timestamp offset as milliseconds. nameOf recurses into array
 * element types and map key and value types, so nested types get nested names. Type roots it does
 * not list fall back to Flink's own serializable type string.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer
import com.bytedance.bytehouse.jdbc.LazyConnection
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.LogicalTypeRoot._
import org.apache.flink.table.types.logical._

import scala.concurrent.duration.Duration

/**
 * The Duration offset becomes milliseconds through Option.map, so a None offset reaches
 * RowSerializer as None.
 */
abstract class AbstractClickHouseRowSerializer(
                                                fieldNames: Array[String], fieldTypes: Array[DataType],
                                                timestampOffset: Option[Duration])(
                                                implicit conn: CallByLambdaOperable0[LazyConnection]
                                              ) extends RowSerializer(
  fieldNames, fieldTypes, timestampOffset.map(_.toMillis)
) {

  /**
   * Nested types are named by recursion: an ARRAY of DECIMAL(10,2) gives "Array(Decimal(10,2))",
   * and a MAP from VARCHAR to BIGINT gives "Map(String,Int64)".
   */
  override protected def nameOf(dataType: LogicalType): String = {
    dataType.getTypeRoot match {
      case BIGINT => "Int64"
      case INTEGER => "Int32"
      case SMALLINT => "Int16"
      case TINYINT => "Int8"
      case DOUBLE => "Float64"
      case FLOAT => "Float32"
      case CHAR | VARCHAR => "String"
      case DECIMAL =>
        val typeInfo = dataType.asInstanceOf[DecimalType]
        val precision = typeInfo.getPrecision
        val scale = typeInfo.getScale
        s"Decimal($precision,$scale)"
      case DATE => "Date"
      // Both timestamp roots give plain "DateTime", so the name carries no precision or time zone.
      case TIMESTAMP_WITHOUT_TIME_ZONE | TIMESTAMP_WITH_TIME_ZONE => "DateTime"
      case ARRAY =>
        val typeInfo = dataType.asInstanceOf[ArrayType]
        val elemType = typeInfo.getElementType
        s"Array(${nameOf(elemType)})"
      case MAP =>
        val typeInfo = dataType.asInstanceOf[MapType]
        val keyType = typeInfo.getKeyType
        val valueType = typeInfo.getValueType
        s"Map(${nameOf(keyType)},${nameOf(valueType)})"
      case NULL => "Nothing"
      // No ClickHouse name is built here: the result is whatever Flink's asSerializableString
      // returns for the type.
      case _ =>
        /**
         * Nullable/Tuple/Enum -> use SerializableString
         * otherwise -> use SerializableString
         */
        dataType.asSerializableString()
    }
  } // end of nameOf
} // end of class AbstractClickHouseRowSerializer
