/*
 * Converts a MySQL column type string into a ClickHouse type name. It trims the string and tests
 * it against the patterns in order, and the first match decides the result. Captured lengths,
 * precisions and enum members are copied into the output as written, and any type that matches
 * nothing raises UnsupportedOperationException.
 */
package com.bytedance.bytehouse.mysql

object MySqlToClickHouseDataTypeAdapter extends FromMysqlDataTypeAdapter[String] {

  override def adapt(fromType: String): String = {
    fromType.trim match {
      case StringPattern() => "String"
      case TextPattern() => "String"
      case VarCharPattern(_) => "String"

      case FixedStringPattern(n) => s"FixedString($n)"

      case BlobPattern() => "String"
      case VarBinaryPattern(_) => "String"
      case VarBinaryNoParamPattern() => "String"

      case BinaryPattern(n) => s"FixedString($n)"
      case BinaryNoParamPattern() => s"FixedString(1)"

      case BitPattern(n) =>
        val numBits = n.toInt
        // A bit count of zero fails here with IllegalArgumentException before any type is chosen.
        require(numBits > 0, s"Number of bits must be positive: $numBits")
        numBits match {
          case 1 => "Boolean"
          // Negating a floor division rounds up to whole bytes: for 12 bits, floorDiv(-12, 8) is
          // -2, giving Binary(2), while 8 bits gives Binary(1).
          case _ => s"Binary(${-Math.floorDiv(-numBits, 8)})" // number of bytes needed to hold the bits
        }

      case BooleanPattern() => "Boolean"
      case TinyIntPattern() => "Int8"
      case TinyIntUnsignedPattern() => "UInt8"
      case SmallIntPattern() => "Int16"
      case SmallIntUnsignedPattern() => "UInt16"
      case MediumIntPattern() => "Int32"
      case MediumIntUnsignedPattern() => "UInt32"
      case IntPattern() => "Int32"
      case IntUnsignedPattern() => "UInt32"
      case BigIntPattern() => "Int64"
      case BigIntUnsignedPattern() => "UInt64"

      case FloatPattern() => "Float32"
      case FloatUnsignedPattern() => "Float32"
      case DoublePattern() => "Float64"
      case DoubleUnsignedPattern() => "Float64"
      case DecimalPattern(p, s) => s"Decimal($p, $s)"
      // A missing scale becomes 0, and with no parameters the default is Decimal(10, 0).
      case DecimalNoScalePattern(p) => s"Decimal($p, 0)"
      case DecimalNoParamPattern() => s"Decimal(10, 0)"

      case TimePattern() => "Time"
      case TimeWithFspPattern(_) => "Time"
      case DatePattern() => "Date"
      case DateTimePattern() => "DateTime64"
      case DateTimeWithFspPattern(n) => s"DateTime64($n)"

      case YearPattern() => "UInt16"

      case JsonPattern() => "String"

      // The captured member list is pasted into Enum(...) verbatim, with no quoting or
      // renumbering.
      case EnumPattern(xs) => s"Enum($xs)"

      case SetPattern() => "String"

      case other => throw new UnsupportedOperationException(s"Unsupported MySQL data type: $other")
    }
  }

}
