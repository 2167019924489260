/*
 * Time helpers: a blocking sleep, a readable rendering of milliseconds and a conversion of epoch
 * milliseconds to a zone's local date-time.
 */
package com.bytedance.bytehouse.commons

import java.time.{Instant, LocalDateTime, ZoneId}

import scala.concurrent.duration.Duration

object TimeUtils {

  /**
   * Sleeps for whole milliseconds only, so any sub-millisecond part of the duration is dropped.
   */
  def sleep(duration: Duration): Unit = Thread.sleep(duration.toMillis)

  /**
   * The largest unit that fits, with two decimals: 950 gives "950 ms", 1500 gives "1.50 sec".
   */
  def formatMillis(millis: Long): String = {
    val names = SpacedGeneralTimeUnitNames
    // Units are tried from largest to smallest, and the first whose size does not exceed millis is
    // used, so 7200000 gives "2.00" followed by the hours name.
    Seq(86400000L -> names.days, 3600000L -> names.hours, 60000L -> names.minutes, 1000L -> names.seconds)
      .find { case (unitMillis, _) => millis >= unitMillis }
      .map { case (unitMillis, name) => f"${millis.toDouble / unitMillis}%.2f$name" }
      .getOrElse(s"$millis${names.milliseconds}")
  }

  def convertEpochMillisToLocalDateTime(epochMillis: Long, zoneId: ZoneId): LocalDateTime =
    LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), zoneId)
}
