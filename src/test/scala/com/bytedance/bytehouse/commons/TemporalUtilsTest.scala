/*
 * Checks date-time parsing forms, text-to-date and text-to-time conversion with fallback, and the
 * names that map to seconds.
 */
package com.bytedance.bytehouse.commons

import java.time.format.DateTimeParseException
import java.time.{LocalDate, LocalDateTime, LocalTime}
import java.util.concurrent.TimeUnit

import com.bytedance.bytehouse.commons.Implicits.AnyOps
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TemporalUtilsTest {

  @Test def parsesDateTimeForms(): Unit = {
    // The fraction .123 becomes 123,000,000 nanoseconds.
    assertEquals(LocalDateTime.of(2024, 1, 2, 3, 4, 5, 123000000), TemporalUtils.parseDateTime("2024-01-02 03:04:05.123"))
    // A T separator and a time without seconds are also accepted.
    assertEquals(LocalDateTime.of(2024, 1, 2, 3, 4), TemporalUtils.parseDateTime("2024-01-02T03:04"))
    // A date with no time part is rejected by throwing.
    assertThrows(classOf[DateTimeParseException], () => TemporalUtils.parseDateTime("2024-01-02"))
  }

  /** Text values try the parser first and then fall back (here to java.sql.Date.valueOf). */
  @Test def dateAndTimeValuesFromText(): Unit = {
    assertEquals(LocalDate.of(2024, 1, 2), "2024-01-02".asInstanceOfLocalDate)
    // One-digit month and day fail the ISO parse; java.sql.Date.valueOf accepts them.
    assertEquals(LocalDate.of(2024, 1, 2), "2024-1-2".asInstanceOfLocalDate)
    // The fallback gives null, so the value must come from parsing itself; .6 becomes 600,000,000
    // ns.
    assertEquals(LocalTime.of(3, 4, 5, 600000000), "03:04:05.6".asInstanceOfLocalTime(_ => null))
  }

  @Test def secondNamesGiveSeconds(): Unit =
    assertEquals(Seq(TimeUnit.SECONDS, TimeUnit.SECONDS), Seq("s", "seconds").map(TimeUnitNames.nameToTimeUnit(_).get.timeUnit))
}
