package com.bytedance.bytehouse.commons

import com.google.common.base.{CaseFormat => GuavaCaseFormat}

import GuavaCaseFormat.{

  // Java variable naming conventions, e.g., "lowerCamel".
  LOWER_CAMEL,

  // Java and C++ class naming conventions, e.g., "UpperCamel".
  UPPER_CAMEL,

  // C++ variable naming conventions, e.g., "lower_underscore".
  LOWER_UNDERSCORE,

  // Java and C++ constant naming conventions, e.g., "UPPER_UNDERSCORE".
  UPPER_UNDERSCORE,

  // Hyphenated variable naming conventions, e.g., "lower-hyphen".
  LOWER_HYPHEN
}

/**
 * The aliases in CaseFormats are the same Guava values, so any of them can be passed to from and
 * to.
 */
object StringCaseFormatUtils {

  /**
   * Starts the chain convert(s).from(a).to(b). Nothing is converted until to is called.
   */
  def convert(s: String): OriginalString = OriginalString(s)

  // format: off
  /**
   * An enumeration of the casing conventions used for naming identifiers.
   *
   * @see [[GuavaCaseFormat]]
   */
  object CaseFormats {

    /** Java variable naming convention, e.g., "lowerCamel". */
    final val LowerCamel = LOWER_CAMEL

    /** Java variable naming convention, e.g., "lowerCamel". */
    final val Camel = LowerCamel

    /** Java variable naming convention, e.g., "lowerCamel". */
    final val Dromedary = LowerCamel

    /** Java and C++ class naming convention, e.g., "UpperCamel". */
    final val UpperCamel = UPPER_CAMEL

    /** Java and C++ class naming convention, e.g., "UpperCamel". */
    final val Pascal = UpperCamel

    /** Java and C++ class naming convention, e.g., "UpperCamel". */
    final val Studly = UpperCamel

    /** C++ variable naming convention, e.g., "lower_underscore". */
    final val LowerUnderscore = LOWER_UNDERSCORE

    /** C++ variable naming convention, e.g., "lower_underscore". */
    final val LowerSnake = LowerUnderscore

    /** C++ variable naming convention, e.g., "lower_underscore". */
    final val Snake = LowerUnderscore

    /** C++ variable naming convention, e.g., "lower_underscore". */
    final val Pothole = LowerUnderscore

    /** Java and C++ constant naming convention, e.g., "UPPER_UNDERSCORE". */
    final val UpperUnderscore = UPPER_UNDERSCORE

    /** Java and C++ constant naming convention, e.g., "UPPER_UNDERSCORE". */
    final val UpperSnake = UpperUnderscore

    /** Java and C++ constant naming convention, e.g., "UPPER_UNDERSCORE". */
    final val ScreamingSnake = UpperUnderscore

    /** Hyphenated variable naming convention, e.g., "lower-hyphen". */
    final val LowerHyphen = LOWER_HYPHEN

    /** Hyphenated variable naming convention, e.g., "lower-hyphen". */
    final val Kebab = LowerHyphen

    /** Hyphenated variable naming convention, e.g., "lower-hyphen". */
    final val Lisp = LowerHyphen

    /** Hyphenated variable naming convention, e.g., "lower-hyphen". */
    final val Chain = LowerHyphen
  }
  // format: on

  final case class OriginalString(str: String) extends AnyVal {

    def from(caseFormat: GuavaCaseFormat): StringCaseFormat = StringCaseFormat(str, caseFormat)
  }

  /**
   * Keeps the source format with the string. Each call to converts str afresh and leaves this
   * value unchanged. For example, convert("lower_underscore").from(Snake).to(Pascal) gives
   * "LowerUnderscore".
   */
  final case class StringCaseFormat(str: String, fromCaseFormat: GuavaCaseFormat) {

    /**
     * Converts a string from a case format to another.
     *
     * Uses Guava library internally.
     */
    def to(caseFormat: GuavaCaseFormat): String = fromCaseFormat.to(caseFormat, str)
  }
}
