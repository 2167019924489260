package com.bytedance.bytehouse.commons

import java.time.{LocalDate, LocalDateTime, LocalTime}
import java.time.format.{DateTimeFormatter, DateTimeFormatterBuilder}

/**
 * Parsers that throw DateTimeParseException on text they cannot read.
 */
object TemporalUtils {

  /**
   * Date and time are separated by 'T' or a space; seconds and up to nine fraction digits are
   * optional, e.g. "2024-01-02 03:04" or "2024-01-02T03:04:05.123456789".
   */
  private lazy val dateTimeFormatter: DateTimeFormatter = new DateTimeFormatterBuilder()
    .append(DateTimeFormatter.ISO_LOCAL_DATE)
    .appendPattern("[' ']['T']")
    .append(DateTimeFormatter.ISO_LOCAL_TIME)
    .toFormatter

  /** yyyy-MM-dd */
  def parseDate(text: CharSequence): LocalDate = LocalDate.parse(text)

  /** HH:mm[:ss[.fffffffff]] */
  def parseTime(text: CharSequence): LocalTime = LocalTime.parse(text)

  def parseDateTime(text: CharSequence): LocalDateTime = LocalDateTime.parse(text, dateTimeFormatter)
}
