/*
 * Parses text or epoch numbers into Flink TimestampData, returning a Failure instead of throwing.
 * parse tries fixed strings first, then local date-time, SQL timestamp, epoch milliseconds and
 * finally zoned or instant forms, keeping the first success.
 */
package com.bytedance.bytehouse.flink.table.data

import java.sql.Timestamp
import java.time.{Instant, ZonedDateTime}

import com.bytedance.bytehouse.commons.TemporalUtils
import org.apache.flink.table.data.TimestampData

import scala.util.Try

object TimestampDataUtils {

  // The all-zero timestamp is mapped to the Unix epoch
  private val predefined: Map[String, Try[TimestampData]] = {
    Map(
      "0000-00-00 00:00:00" -> parseAsInstant("1970-01-01T00:00:00.00Z")
    )
  }

  /**
   * A predefined match skips all parsing; orElse evaluates its argument lazily and turns the
   * NumberFormatException from toLong into a Failure, so non-numeric text still reaches
   * parseWithTimeZone.
   */
  def parse(text: String): Try[TimestampData] = {
    predefined.getOrElse(
      text,
      parseAsLocalDateTime(text)
        .orElse(parseAsSqlTimestamp(text))
        .orElse(parseAsUnixEpochMillis(text.toLong))
        .orElse(parseWithTimeZone(text))
    )
  }

  def parseWithTimeZone(text: String): Try[TimestampData] = {
    // The zoned form keeps the wall-clock time and drops the offset, so "2020-01-01T10:00+02:00"
    // yields 10:00, while an Instant is kept as its UTC time.
    parseAsZonedDateTime(text)
      .orElse(parseAsInstant(text))
  }

  def parseAsLocalDateTime(text: CharSequence): Try[TimestampData] = {
    Try(TimestampData.fromLocalDateTime(TemporalUtils.parseDateTime(text)))
  }

  def parseAsSqlTimestamp(text: String): Try[TimestampData] = {
    Try(TimestampData.fromTimestamp(Timestamp.valueOf(text)))
  }

  // precision is the number of fractional second digits of the epoch value
  def parseAsUnixEpoch(precision: Int): Long => Try[TimestampData] = {
    precision match {
      case 0           => parseAsUnixEpochSeconds
      case p if p <= 3 => parseAsUnixEpochMillis
      case p if p <= 6 => parseAsUnixEpochMicros
      case _           => parseAsUnixEpochNanos
    }
  }

  private def parseAsUnixEpochSeconds(secs: Long): Try[TimestampData] = {
    parseAsUnixEpochMillis(secs * 1000)
  }

  private def parseAsUnixEpochMillis(millis: Long): Try[TimestampData] = {
    Try(TimestampData.fromEpochMillis(millis))
  }

  private def parseAsUnixEpochMicros(micros: Long): Try[TimestampData] = {
    Try {
      // Example: 1500 micros splits into 1 ms plus 500 micros, passed on as 500000 nanos.
      val millis          = micros / 1000
      val microsRemainder = micros % 1000
      val nanosRemainder  = (microsRemainder * 1000).toInt
      TimestampData.fromEpochMillis(millis, nanosRemainder)
    }
  }

  private def parseAsUnixEpochNanos(nanos: Long): Try[TimestampData] = {
    Try {
      // Example: 1234567 nanos splits into 1 ms plus 234567 nanos.
      val millis         = nanos / 1000000
      val nanosRemainder = nanos % 1000000
      TimestampData.fromEpochMillis(millis, nanosRemainder.toInt)
    }
  }

  def parseAsZonedDateTime(text: CharSequence): Try[TimestampData] = {
    Try(TimestampData.fromLocalDateTime(ZonedDateTime.parse(text).toLocalDateTime))
  }

  def parseAsInstant(text: CharSequence): Try[TimestampData] = {
    Try(TimestampData.fromInstant(Instant.parse(text)))
  }

}
