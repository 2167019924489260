/*
 * Translates a ClickHouse column type string into a Flink Table DataType. adapt trims the input
 * and tries case-insensitive regex extractors in order. A Scala Regex extractor must match the
 * whole string, so the first full match wins. Array, Map, LowCardinality and Nullable call adapt
 * again on their captured inner types. Decimal precision and DateTime64 precision pass through
 * checks first, and a string that matches no pattern raises IllegalArgumentException.
 */
package com.bytedance.bytehouse.flink.table.catalog

import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.commons.ChainingOps._
import org.apache.flink.table.api.DataTypes.{ARRAY, BIGINT, BINARY, BOOLEAN, CHAR, DATE, DECIMAL, DOUBLE, FLOAT, INT, MAP, NULL, SMALLINT, STRING, TIME, TIMESTAMP, TINYINT, VARCHAR}
import org.apache.flink.table.types.DataType

import scala.util.matching.Regex

object ClickHouseToFlinkTableDataTypeAdapter extends ToFlinkTableDataTypeAdapter[String] {

  override def adapt(fromType: String): DataType = {
    // Trimming also clears spaces left by greedy inner captures: "Array( Int32 )" passes "Int32 "
    // back into adapt.
    fromType.trim match {
      // A bare VARCHAR or CHAR lands here, while VARCHAR(10) fails this whole-string match and
      // falls through to VarCharPattern.
      case StringPattern() => STRING()
      case TextPattern() => STRING().nullable()
      case BlobPattern() => STRING()
      case VarCharPattern(n) => VARCHAR(n.toPositiveInt)
      case FixedStringPattern(n) => CHAR(n.toPositiveInt)
      case BinaryPattern(n) => BINARY(n.toPositiveInt)
      case BooleanPattern() => BOOLEAN()
      case TinyIntPattern() => TINYINT()
      // UInt8 spans 0..255, beyond TINYINT, so each unsigned width moves up one signed size:
      // UInt16 to INT and UInt32 to BIGINT.
      case SmallIntPattern() => SMALLINT()
      case IntPattern() => INT()
      case BigIntPattern() => BIGINT()
      // The largest UInt64 value has 20 digits, so DECIMAL(20, 0) holds every value. The 128- and
      // 256-bit integers on the next line become STRING.
      case UInt64Pattern() => DECIMAL(20, 0)
      case LargeIntPattern() => STRING()
      case FloatPattern() => FLOAT()
      case DoublePattern() => DOUBLE()
      // Decimal(10, 2) matches here. Decimal(10) lacks the second group and reaches the next case.
      // Decimal32(2) matches neither, because \b fails between "Decimal" and "32".
      case DecimalPattern(p, s) => deriveDecimalType(p.toPositiveInt, s.toInt)
      case DecimalWithPrecisionOnlyPattern(p) => deriveDecimalType(p.toPositiveInt, 0)
      case DecimalWithoutParametersPattern() => DECIMAL(10, 0)
      // Precision is the upper bound of the family. For example, Decimal32(2) gives DECIMAL(9, 2)
      // and Decimal64(4) gives DECIMAL(18, 4). A scale above the precision fails.
      case Decimal32Pattern(s) => deriveDecimalTypeFromScale(1, 9)(s.toInt)
      case Decimal64Pattern(s) => deriveDecimalTypeFromScale(10, 18)(s.toInt)
      case Decimal128Pattern(s) => deriveDecimalTypeFromScale(19, 38)(s.toInt)
      // Decimal256 can exceed Flink's largest DECIMAL precision of 38, so it maps to STRING.
      case Decimal256Pattern(_) => STRING()
      case DatePattern() => DATE()
      case TimePattern(p) => TIME(p.toInt)
      case DateTimePattern() => TIMESTAMP(0)
      // DateTimePattern above cannot take DateTime64(3), because \b fails between "DateTime" and
      // "64".
      case DateTime64Pattern(p) => TIMESTAMP(checkDateTime64Precision(p))
      case ArrayPattern(x) => ARRAY(adapt(x))
      // Each side must be a word, optionally followed by one parenthesized part, for example
      // Map(String, Array(Int32)).
      case MapPattern(k, v) => MAP(adapt(k), adapt(v))
      case EnumPattern() => STRING()
      case LowCardinalityPattern(x) => adapt(x)
      // Nullable(Int32) yields INT().nullable(), and wrappers nest freely, for example
      // LowCardinality(Nullable(String)).
      case NullablePattern(x) => adapt(x).nullable()
      case NothingPattern() => NULL()
      case Bitmap64Pattern() => ARRAY(DECIMAL(20, 0))
      case Ipv4Pattern() => BIGINT()
      case Ipv6Pattern() => STRING()
      case UuidPattern() => STRING()
      case JsonbPattern() => STRING()
      case JsonPattern() => STRING()
      // The message shows the trimmed type string.
      case unknown => throw new IllegalArgumentException(s"Unsupported data type: $unknown")
    }
  }

  /* Regex patterns of data types */
  // scalastyle:off line.size.limit
  private lazy val StringPattern = """(?i)\b(?:String|(?:VAR)?CHAR)\b""".r
  private lazy val TextPattern = """(?i)\b(?:LONG|MEDIUM|TINY)?TEXT\b""".r
  private lazy val BlobPattern = """(?i)\b(?:LONG|MEDIUM|TINY)?BLOB\b""".r
  private lazy val VarCharPattern = """(?i)\bVARCHAR\b\(\s*(\d+)\s*\)""".r
  private lazy val FixedStringPattern = """(?i)\bFixedString\b\(\s*(\d+)\s*\)""".r
  private lazy val BinaryPattern = """(?i)\bBinary\b\(\s*(\d+)\s*\)""".r

  private lazy val BooleanPattern = """(?i)\bBool(?:ean)?\b""".r
  private lazy val TinyIntPattern = """(?i)\b(?:Int8|INT1)\b|\bTINYINT\b(?:\(\s*8\s*\))?""".r
  private lazy val SmallIntPattern = """(?i)\b(?:UInt8|Int16|INT2)\b|\bSMALLINT\b(?:\(\s*16\s*\))?""".r
  private lazy val IntPattern = """(?i)\b(?:UInt16|Int32|INTEGER|INT4)\b|\bINT\b(?:\(\s*32\s*\))?""".r
  private lazy val BigIntPattern = """(?i)\b(?:UInt32|Int64)\b|\bBIGINT\b(?:\(\s*64\s*\))?""".r
  private lazy val UInt64Pattern = """(?i)\bUInt64\b""".r
  private lazy val LargeIntPattern = """(?i)\bU?Int(?:256|128)\b""".r
  private lazy val FloatPattern = """(?i)\bFloat(?:32)?\b(?:\(\s*\d+(?:\s*,\s*\d+)?\s*\))?""".r
  private lazy val DoublePattern = """(?i)\b(?:Float64|DOUBLE)\b(?:\(\s*\d+(?:\s*,\s*\d+)?\s*\))?""".r

  private lazy val DecimalPattern = """(?i)\b(?:Decimal|DEC)\b\(\s*(\d+)\s*,\s*(\d+)\s*\)""".r
  private lazy val DecimalWithPrecisionOnlyPattern = """(?i)\b(?:Decimal|DEC)\b\(\s*(\d+)\s*\)""".r
  private lazy val DecimalWithoutParametersPattern = """(?i)\bDecimal\b""".r
  private lazy val Decimal32Pattern = """(?i)\bDecimal32\b\(\s*(\d+)\s*\)""".r
  private lazy val Decimal64Pattern = """(?i)\bDecimal64\b\(\s*(\d+)\s*\)""".r
  private lazy val Decimal128Pattern = """(?i)\bDecimal128\b\(\s*(\d+)\s*\)""".r
  private lazy val Decimal256Pattern = """(?i)\bDecimal256\b\(\s*(\d+)\s*\)""".r
  // scalastyle:on

  private def deriveDecimalTypeFromScale(lowerBound: Int, upperBound: Int)
                                        (scale: Int): DataType = {
    // Precision is always upperBound, so Decimal64(4) becomes deriveDecimalType(18, 4).
    upperBound
      .tap(p => require(lowerBound <= p && p <= upperBound,
        s"Derived Decimal precision is out of range [${lowerBound}..${upperBound}]: ${p}"))
      .pipe(deriveDecimalType(_, scale))
  }

  private lazy val DatePattern = """(?i)\bDate(?:32)?\b""".r
  private lazy val TimePattern = """(?i)\bTime\b\(\s*(\d+)\s*\)""".r
  private lazy val DateTimePattern = """(?i)\b(?:DateTime|TIMESTAMP)\b(?:\(.+\))?""".r
  /**
   * The parentheses and digits are optional. Plain "DateTime64" captures "", which gives precision
   * 0. "DateTime64(3, 'UTC')" captures 3, and the timezone text is dropped.
   */
  private lazy val DateTime64Pattern = """(?i)\bDateTime64\b\(*\s*(\d*)\s*(?:,.+)?\)*""".r

  private def checkDateTime64Precision(precisionOpt: String): Int = {
    precisionOpt match {
      // An empty capture means no precision was written, so the default is 0.
      case "" => 0
      case p =>
        val pInt = p.toInt
        require(0 <= pInt && pInt <= 9,
          s"DateTime64 precision is out of range [0..9]: ${pInt}")
        pInt
    }
  }

  /**
   * The greedy capture runs to the last ")", so nested types such as Array(Array(UInt8)) keep
   * their inner parentheses.
   */
  private lazy val ArrayPattern = """(?i)\bArray\b\(\s*(.+)\s*\)""".r
  private lazy val MapPattern = """(?i)\bMap\b\((\w+(?:\(.+\))?)\s*,\s*(\w+(?:\(.+\))?)\)""".r
  private lazy val EnumPattern = """(?i)\bEnum(?:8|16)?\b\(.+\)""".r
  private lazy val LowCardinalityPattern = """(?i)\bLowCardinality\b\(\s*(.+)\s*\)""".r
  private lazy val NullablePattern = """(?i)\bNullable\b\(\s*(.+)\s*\)""".r
  private lazy val NothingPattern = """(?i)\bNothing\b""".r
  private lazy val Bitmap64Pattern = """(?i)\bBitmap64\b""".r
  private lazy val Ipv4Pattern = """(?i)\bIPv4\b""".r
  private lazy val Ipv6Pattern = """(?i)\bIPv6\b""".r
  private lazy val UuidPattern = """(?i)\bUUID\b""".r
  private lazy val JsonbPattern = """(?i)\bJSONB\b""".r
  /**
   * The text has no \b anchors or space handling, so only the exact string Object('json'), in any
   * letter case, matches.
   */
  private lazy val JsonPattern = """(?i)Object\('json'\)""".r
}
