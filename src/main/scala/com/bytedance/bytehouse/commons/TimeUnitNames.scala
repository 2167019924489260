/*
 * Gives time units two kinds of names: short display labels, plain or space-prefixed, and sets of
 * accepted names that map text such as "secs" or "ms" to a java.util.concurrent.TimeUnit. Parsing
 * goes through TimeUnitNames.nameToTimeUnit, which matches the whole string exactly,
 * case-sensitively, against a map built once from every case object's names.
 */
package com.bytedance.bytehouse.commons

import java.util.concurrent.TimeUnit

trait TimeUnitNamesLike {
  val nanoseconds: String
  val microseconds: String
  val milliseconds: String
  val seconds: String
  val minutes: String
  val hours: String
  val days: String
}

object GeneralTimeUnitNames extends TimeUnitNamesLike {
  override lazy val nanoseconds: String = "ns"
  override lazy val microseconds: String = "us"
  override lazy val milliseconds: String = "ms"
  override lazy val seconds: String = "sec"
  /**
   * This label is not an accepted name for Minutes, so nameToTimeUnit("min") returns None, while
   * "sec", "hr" and "day" do resolve.
   */
  override lazy val minutes: String = "min"
  override lazy val hours: String = "hr"
  override lazy val days: String = "day"
}

/**
 * Each label is the plain label behind one leading space, e.g. " ms", so it can follow a number
 * directly.
 */
object SpacedGeneralTimeUnitNames extends TimeUnitNamesLike {
  override lazy val nanoseconds: String = s" ${GeneralTimeUnitNames.nanoseconds}"
  override lazy val microseconds: String = s" ${GeneralTimeUnitNames.microseconds}"
  override lazy val milliseconds: String = s" ${GeneralTimeUnitNames.milliseconds}"
  override lazy val seconds: String = s" ${GeneralTimeUnitNames.seconds}"
  override lazy val minutes: String = s" ${GeneralTimeUnitNames.minutes}"
  override lazy val hours: String = s" ${GeneralTimeUnitNames.hours}"
  override lazy val days: String = s" ${GeneralTimeUnitNames.days}"
}

sealed abstract class TimeUnitNames(name: String, aliases: String*) {
  val timeUnit: TimeUnit
  /**
   * The main name comes first, then the aliases in declared order; Days gives Seq("day", "days",
   * "d").
   */
  val allIdentifiers: Seq[String] = name +: aliases
}

object TimeUnitNames {
  // every name and alias, mapped to its unit
  private lazy val aliasesToTimeUnits =
    // toMap keeps the last pair for a repeated key, so an identifier shared by two units would
    // resolve to the later one here; no identifier is currently shared.
    Seq(Days, Hours, Minutes, Seconds, Milliseconds, Microseconds, Nanoseconds)
      .flatMap { tu => tu.allIdentifiers.map { _ -> tu } }
      .toMap

  /**
   * "sec" gives Some(Seconds); "Sec" or " sec" give None.
   */
  def nameToTimeUnit(name: String): Option[TimeUnitNames] = aliasesToTimeUnits.get(name)

  case object Days extends TimeUnitNames("day", "days", "d") {
    override val timeUnit: TimeUnit = TimeUnit.DAYS
  }

  case object Hours extends TimeUnitNames("hour", "hours", "hr", "h") {
    override val timeUnit: TimeUnit = TimeUnit.HOURS
  }

  case object Minutes extends TimeUnitNames("minute", "minutes", "mins", "m") {
    override val timeUnit: TimeUnit = TimeUnit.MINUTES
  }

  case object Seconds extends TimeUnitNames("second", "secs", "sec", "seconds", "s") {
    override val timeUnit: TimeUnit = TimeUnit.SECONDS
  }

  case object Milliseconds extends TimeUnitNames("millisecond", "millis", "milli", "milliseconds", "ms") {
    override val timeUnit: TimeUnit = TimeUnit.MILLISECONDS
  }

  /**
   * The final alias is the micro sign followed by "s".
   */
  case object Microseconds extends TimeUnitNames("microsecond", "micros", "micro", "microseconds", "us", "\u00b5s") {
    override val timeUnit: TimeUnit = TimeUnit.MICROSECONDS
  }

  case object Nanoseconds extends TimeUnitNames("nanosecond", "nanos", "nano", "nanoseconds", "ns") {
    override val timeUnit: TimeUnit = TimeUnit.NANOSECONDS
  }
}
