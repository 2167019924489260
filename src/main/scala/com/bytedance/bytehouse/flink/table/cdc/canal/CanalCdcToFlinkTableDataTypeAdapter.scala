/*
 * Translates a MySQL column type name into a Flink table DataType by trimming the text and testing
 * it against a sequence of extractor patterns, where the first matching case decides the result.
 * Integer types whose unsigned range exceeds the same-sized signed Flink type are widened to a
 * larger one. Parameterized types pass their captured length, precision or fraction digits into
 * the Flink type, and unmatched names raise an exception.
 */
package com.bytedance.bytehouse.flink.table.cdc.canal

import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.types.DataType

import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.flink.table.catalog.ToFlinkTableDataTypeAdapter
import com.bytedance.bytehouse.mysql.FromMysqlDataTypeAdapter

/**
 * Maps MySQL column type names to Flink table data types.
 */
object CanalCdcToFlinkTableDataTypeAdapter
    extends FromMysqlDataTypeAdapter[DataType] with ToFlinkTableDataTypeAdapter[String] {

  override def adapt(fromType: String): DataType = {
    fromType.trim match {
      case StringPattern() => DataTypes.STRING()
      case TextPattern() => DataTypes.STRING().nullable()
      case VarCharPattern(n) => DataTypes.VARCHAR(n.toPositiveInt)
      case FixedStringPattern(n) => DataTypes.CHAR(n.toPositiveInt)
      case BlobPattern() => DataTypes.VARBINARY(Integer.MAX_VALUE)
      case VarBinaryPattern(n) => DataTypes.VARBINARY(n.toPositiveInt)
      case VarBinaryNoParamPattern() => DataTypes.VARBINARY(Integer.MAX_VALUE)
      case BinaryPattern(n) => DataTypes.BINARY(n.toPositiveInt)
      case BinaryNoParamPattern() => DataTypes.BINARY(1)
      case BitPattern(n) =>
        val numBits = n.toInt
        require(numBits > 0, s"Number of bits must be positive: $numBits")
        numBits match {
          case 1 => DataTypes.BOOLEAN()
          // Rounds the bit count up to whole bytes: for BIT(9), floorDiv(-9, 8) is -2, giving
          // BINARY(2), while BIT(8) gives BINARY(1).
          case numBits => DataTypes.BINARY(-Math.floorDiv(-numBits, java.lang.Byte.SIZE))
        }

      case BooleanPattern() => DataTypes.BOOLEAN()

      case TinyIntPattern() => DataTypes.TINYINT()
      // TINYINT UNSIGNED covers the number from 0 to 255, so it is safe to use SMALLINT
      // to avoid the overflow of range of TINYINT.
      case TinyIntUnsignedPattern() => DataTypes.SMALLINT()
      case SmallIntPattern() => DataTypes.SMALLINT()
      // SMALLINT UNSIGNED reaches 65535, past SMALLINT's 32767, so it widens to INT; MEDIUMINT
      // UNSIGNED below still fits INT.
      case SmallIntUnsignedPattern() => DataTypes.INT()
      case MediumIntPattern() => DataTypes.INT()
      case MediumIntUnsignedPattern() => DataTypes.INT()
      case IntPattern() => DataTypes.INT()
      // INT UNSIGNED reaches 4294967295, beyond INT, hence BIGINT.
      case IntUnsignedPattern() => DataTypes.BIGINT()
      case BigIntPattern() => DataTypes.BIGINT()
      // BIGINT UNSIGNED can reach 18446744073709551615, twenty digits, which no Flink integer type
      // holds.
      case BigIntUnsignedPattern() => DataTypes.DECIMAL(20, 0)
      case FloatPattern() => DataTypes.FLOAT()
      case FloatUnsignedPattern() => DataTypes.FLOAT()
      case DoublePattern() => DataTypes.DOUBLE()
      case DoubleUnsignedPattern() => DataTypes.DOUBLE()

      case DecimalPattern(p, s) => deriveDecimalType(p.toPositiveInt, s.toInt)
      case DecimalNoScalePattern(p) => deriveDecimalType(p.toPositiveInt, 0)
      case DecimalNoParamPattern() => DataTypes.DECIMAL(10, 0)

      case TimePattern() => DataTypes.TIME()
      case TimeWithFspPattern(p) => DataTypes.TIME(p.toPositiveInt)
      case DatePattern() => DataTypes.DATE()

      // DATETIME without fraction digits keeps whole seconds, so precision 0.
      case DateTimePattern() => DataTypes.TIMESTAMP(0)
      case DateTimeWithFspPattern(p) => DataTypes.TIMESTAMP(p.toPositiveInt)
      case YearPattern() => DataTypes.SMALLINT()

      case JsonPattern() => DataTypes.STRING()

      case EnumPattern(_) => DataTypes.STRING()
      case SetPattern() => DataTypes.STRING()

      // The message shows the trimmed name that no pattern matched.
      case _ => throw new UnsupportedOperationException(s"Unsupported MySQL data type: ${fromType.trim}")
    }
  }
}
