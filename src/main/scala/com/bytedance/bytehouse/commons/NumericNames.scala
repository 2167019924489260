/*
 * Supplies suffix sets for the thousand, million, billion and trillion magnitudes: single-letter
 * general suffixes, storage-unit suffixes, and upper-case variants of each that are derived from
 * the lower-case objects rather than spelled out.
 */
package com.bytedance.bytehouse.commons

import java.lang.{String => JString}

/**
 * Each implementation fixes one suffix per magnitude; all four shown use lazy vals, so each value
 * is computed on first access.
 */
trait NumericNamesLike {
  val thousand: JString

  val million: JString

  val billion: JString

  val trillion: JString
}

object GeneralNumericNames extends NumericNamesLike {
  override lazy val thousand: JString = "k"

  override lazy val million: JString = "m"

  override lazy val billion: JString = "b"

  override lazy val trillion: JString = "t"
}

object UpperGeneralNumericNames extends NumericNamesLike {
  /**
   * Derived through toUpperCase, so changing a suffix in GeneralNumericNames changes this one too;
   * for example, k becomes K.
   */
  override lazy val thousand: JString = GeneralNumericNames.thousand.toUpperCase

  override lazy val million: JString = GeneralNumericNames.million.toUpperCase

  override lazy val billion: JString = GeneralNumericNames.billion.toUpperCase

  override lazy val trillion: JString = GeneralNumericNames.trillion.toUpperCase
}

object StorageNumericNames extends NumericNamesLike {
  /**
   * Storage names differ from the general ones at billion, which is gb rather than b.
   */
  override lazy val thousand: JString = "kb"

  override lazy val million: JString = "mb"

  override lazy val billion: JString = "gb"

  override lazy val trillion: JString = "tb"
}

object UpperStorageNumericNames extends NumericNamesLike {
  override lazy val thousand: JString = StorageNumericNames.thousand.toUpperCase

  override lazy val million: JString = StorageNumericNames.million.toUpperCase

  override lazy val billion: JString = StorageNumericNames.billion.toUpperCase

  override lazy val trillion: JString = StorageNumericNames.trillion.toUpperCase
}
