/*
 * Turns integer time values, scaled by their count of fractional-second digits, into milliseconds
 * or a time of day; each method picks one conversion function per precision.
 */
package com.bytedance.bytehouse.flink.table.data

import java.time.{Duration, LocalTime}

object TimeDataUtils {

  /**
   * Precisions 1 to 3, and any negative precision, are treated as milliseconds already; larger
   * precisions divide and truncate, so 1500999 at precision 6 becomes 1500.
   */
  def toMillis(precision: Int): Long => Long = {
    precision match {
      case 0           => _ * 1000
      case p if p <= 3 => identity
      case p if p <= 6 => _ / 1000
      case _           => _ / 1000000
    }
  }

  // precision is the number of fractional second digits of the epoch value
  def parseAsUnixEpoch(precision: Int): Long => LocalTime = {
    precision match {
      case 0           => value => parseAsUnixEpochMillis(value * 1000)
      case p if p <= 3 => parseAsUnixEpochMillis
      case p if p <= 6 => value => parseAsUnixEpochNanos(value * 1000)
      case _           => parseAsUnixEpochNanos
    }
  }

  private def parseAsUnixEpochMillis: Long => LocalTime = millis => {
    // LocalTime.plus wraps past midnight, so 90061000 ms gives 01:01:01.
    LocalTime.MIDNIGHT.plus(Duration.ofMillis(millis))
  }

  private def parseAsUnixEpochNanos: Long => LocalTime = nanos => {
    LocalTime.MIDNIGHT.plus(Duration.ofNanos(nanos))
  }
}
