/*
 * Holds case-insensitive regular expressions that recognize MySQL column type strings, for
 * adapters that turn them into some target type U. Each is a lazy val, compiled on first use.
 * Patterns with capture groups expose a length, a precision and scale, or fractional-second digits
 * as digit strings. Several patterns are prefixes of others, such as a signed integer pattern and
 * its UNSIGNED form, so a search with the shorter one also hits the longer type.
 */
package com.bytedance.bytehouse.mysql

import com.bytedance.bytehouse.commons.DataTypeAdapter

/** [[DataTypeAdapter]] that converts MYSQL types into another data type system
 */
trait FromMysqlDataTypeAdapter[+U] extends DataTypeAdapter[String, U] {

  protected final lazy val StringPattern = """(?i)\b(?:VAR)?CHAR\b""".r

  protected final lazy val TextPattern = """(?i)\b(?:LONG|MEDIUM|TINY)?TEXT\b""".r

  protected final lazy val BlobPattern = """(?i)\b(?:LONG|MEDIUM|TINY)?BLOB\b""".r

  /**
   * Group 1 is the declared length as digits, e.g. "varchar(255)" yields "255".
   */
  protected final lazy val VarCharPattern = """(?i)\bVARCHAR\b\(\s*(\d+)\s*\)""".r

  protected final lazy val FixedStringPattern = """(?i)\bCHAR\b\(\s*(\d+)\s*\)""".r

  protected final lazy val BinaryPattern = """(?i)\bBINARY\b\(\s*(\d+)\s*\)""".r

  protected final lazy val BinaryNoParamPattern = """(?i)\bBINARY\b""".r

  protected final lazy val VarBinaryPattern = """(?i)\bVARBINARY\b\(\s*(\d+)\s*\)""".r

  protected final lazy val VarBinaryNoParamPattern = """(?i)\bVARBINARY\b""".r

  protected final lazy val BitPattern = """(?i)\bBIT\b\(\s*(\d+)\s*\)""".r

  /**
   * Also accepts BIT(1), which BitPattern matches as well; here no spaces are allowed inside the
   * parentheses.
   */
  protected final lazy val BooleanPattern = """(?i)\bBOOL(?:EAN)?\b|\bBIT\b\(1\)""".r

  protected final lazy val TinyIntPattern =
    """(?i)\bTINYINT\b(?:\(\s*\d+\s*\))?""".r

  protected final lazy val TinyIntUnsignedPattern =
    """(?i)\bTINYINT\b(?:\(\s*\d+\s*\))?\s+\bUNSIGNED\b""".r

  protected final lazy val SmallIntPattern =
    """(?i)\bSMALLINT\b(?:\(\s*\d+\s*\))?""".r

  protected final lazy val SmallIntUnsignedPattern =
    """(?i)\bSMALLINT\b(?:\(\s*\d+\s*\))?\s+\bUNSIGNED\b""".r

  protected final lazy val MediumIntPattern =
    """(?i)\bMEDIUMINT\b(?:\(\s*\d+\s*\))?""".r

  protected final lazy val MediumIntUnsignedPattern =
    """(?i)\bMEDIUMINT\b(?:\(\s*\d+\s*\))?\s+\bUNSIGNED\b""".r

  protected final lazy val IntPattern =
    """(?i)\bINT(?:EGER)?\b(?:\(\s*\d+\s*\))?""".r

  protected final lazy val IntUnsignedPattern =
    """(?i)\bINT(?:EGER)?\b(?:\(\s*\d+\s*\))?\s+\bUNSIGNED\b""".r

  protected final lazy val BigIntPattern =
    """(?i)\bBIGINT\b(?:\(\s*\d+\s*\))?""".r

  protected final lazy val BigIntUnsignedPattern =
    """(?i)\bBIGINT\b(?:\(\s*\d+\s*\))?\s+\bUNSIGNED\b""".r

  protected final lazy val FloatPattern =
    """(?i)\bFLOAT\b(?:\(\s*\d+(?:\s*,\s*\d+)?\s*\))?""".r

  protected final lazy val FloatUnsignedPattern =
    """(?i)\bFLOAT\b(?:\(\s*\d+(?:\s*,\s*\d+)?\s*\))?\s+\bUNSIGNED\b""".r

  protected final lazy val DoublePattern =
    """(?i)\bDOUBLE\b(?:\(\s*\d+(?:\s*,\s*\d+)?\s*\))?""".r

  protected final lazy val DoubleUnsignedPattern =
    """(?i)\bDOUBLE\b(?:\(\s*\d+(?:\s*,\s*\d+)?\s*\))?\s+\bUNSIGNED\b""".r

  /**
   * Group 1 is the precision and group 2 the scale: "DECIMAL(10, 2)" yields "10" and "2".
   */
  protected final lazy val DecimalPattern =
    """(?i)(?:\bDEC(?:IMAL)?|NUMERIC\b)\(\s*(\d+)\s*,\s*(\d+)\s*\)""".r

  protected final lazy val DecimalNoScalePattern =
    """(?i)(?:\bDEC(?:IMAL)?|NUMERIC\b)\(\s*(\d+)\s*\)(?:\s*UNSIGNED)?""".r

  /**
   * The alternation is not grouped, so this is DEC or DECIMAL after a word start, or NUMERIC
   * before a word end.
   */
  protected final lazy val DecimalNoParamPattern =
    """(?i)\bDEC(?:IMAL)?|NUMERIC\b""".r

  protected final lazy val TimePattern = """(?i)\bTIME\b""".r

  protected final lazy val TimeWithFspPattern = """(?i)\bTIME\b\(\s*(\d+)\s*\)""".r

  protected final lazy val DatePattern = """(?i)\bDATE\b""".r

  protected final lazy val DateTimePattern = """(?i)\b(?:DATETIME|TIMESTAMP)\b""".r

  /**
   * Group 1 is the fractional-second digits, e.g. "TIMESTAMP(3)" yields "3"; spaces inside the
   * parentheses do not match.
   */
  protected final lazy val DateTimeWithFspPattern = """(?i)\b(?:DATETIME|TIMESTAMP)\b\((\d+)\)""".r

  protected final lazy val YearPattern =
    """(?i)\bYEAR\b(?:\(\s*\d+\s*\))?""".r

  protected final lazy val JsonPattern = """(?i)\bJSON\b""".r

  /**
   * The greedy group runs to the last closing parenthesis: "ENUM('a','b')" yields "'a','b'".
   */
  protected final lazy val EnumPattern = """(?i)\bENUM\b\(\s*(.+)\s*\)""".r

  protected final lazy val SetPattern = """(?i)\bSET\b\(.*\)""".r

}
