/*
 * Collects the package-wide helpers as implicit value-class wrappers that add methods to String,
 * Scala and Java durations, Timer, ExecutorService and Random, plus an alias for the standard
 * Using. The string helpers mostly quote, unquote, split and tidy identifiers or SQL-like text.
 * The Random helpers build bounded Int and Long draws, and the random string, date and time
 * generators are layered on them. The wrappers share no state and need no call order; each call
 * acts only on the wrapped value and its arguments.
 */
package com.bytedance.bytehouse

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.time.{ LocalDate, LocalDateTime, LocalTime }
import java.util.{ Timer, TimerTask }
import java.util.concurrent.{ ExecutorService, TimeUnit }

import scala.concurrent.duration.{ Duration, _ }
import scala.util.Random

package object commons {

  /** The standard library's Using (resource and Releasable) */
  val Using: scala.util.Using.type = scala.util.Using

  implicit class StringOps(private val str: String) extends AnyVal {
    def isNumeric: Boolean = {
      scala.util.Try(str.toDouble).isSuccess
    }

    def nonBlank: Boolean = str.trim.nonEmpty

    def onCondition(p: => Boolean): String = onConditionOrElse(p, "")
    def onConditionOrElse(p: => Boolean, default: => String): String = if (p) str else default

    def isQuoted: Boolean = {
      // The opening and closing quotes are matched independently, so 'abc" also counts, and the
      // string needs at least two characters.
      str.matches("""^('|")(.*)('|")$""")
    }

    def isBackquoted: Boolean = {
      str.matches("""^`(.*)`$""")
    }

    def quoted: String = s""""$str""""

    def backQuoted: String = s"`$str`"

    // If `str` is not back-quoted, surround it with back quotes, otherwise leave it as is.
    def backQuotedIfNot: String = {
      // A value that starts with a back quote but does not end with one fails the require with
      // IllegalArgumentException instead of being wrapped again.
      if (str.startsWith("`")) { require(str.endsWith("`")); str }
      else backQuoted
    }

    def removeQuotesIfExists(): String = {
      // Strips exactly the first and last character once isQuoted holds, so "'a'" becomes "a" and
      // a doubly quoted value keeps its inner quotes.
      if (!str.isQuoted) str else str.substring(1, str.length - 1)
    }

    def removeBackQuotesIfExists(): String = {
      if (!str.isBackquoted) str else str.substring(1, str.length - 1)
    }

    def singleQuoted: String = s"'$str'"

    // If `str` is not single-quoted, surround it with single quotes, otherwise leave it as is.
    def singleQuotedIfNot: String = {
      if (str.startsWith("'")) { require(str.endsWith("'")); str }
      else singleQuoted
    }

    def trimExtraWhitespace: String = {
      str.trim.replaceAll("\\s+", " ")
    }

    def inParentheses: String = {
      // Only the first and last non-space characters are checked, so "(a) + (b)" is left unwrapped
      // while "a + b" becomes "(a + b)".
      if (str.matches("^\\s*\\(.*\\)\\s*$")) str else s"($str)"
    }

    def toPositiveInt: Int = {
      // Non-numeric text throws NumberFormatException here, before the positivity require.
      val x = str.toInt
      require(x > 0, s"Casted integer is not positive: $x")
      x
    }

    /**
     * The magnet lets a Char, String or Regex be passed directly; for example "a = 1".toPair('=')
     * gives ("a", "1") and "k::v".toPair("::") gives ("k", "v").
     */
    def toPair(splitter: StringOps.PairSplitterMagnet): (String, String) = {
      val idxSplit = splitter.sepIndexOf(str)
      require(idxSplit >= 0, "Failed to locate the separator")
      // sepSize is skipped after the index, so both halves exclude the separator and are trimmed.
      str.substring(0, idxSplit).trim -> str.substring(idxSplit + splitter.sepSize).trim
    }

    def toIntPair(splitter: StringOps.PairSplitterMagnet): (Int, Int) = {
      val (a, b) = str.toPair(splitter)
      a.toInt -> b.toInt
    }

    def toCapitalizedWords(sep: String = " "): String = {
      // sep is used as a regex by split and as plain text by mkString, so "HELLO WORLD" becomes
      // "Hello World".
      str.toLowerCase.split(sep).map(_.capitalize).mkString(sep)
    }

    def blankLinesRemoved: String = {
      // Drops lines holding only spaces, tabs, vertical tabs or form feeds, plus a trailing
      // newline and the whitespace after it, so "a\n  \nb\n" becomes "a\nb".
      str.replaceAll("((?<=(\\n|^))[ \\t\\x0B\\f]*\\n)|(\\n\\s*$)", "")
    }

    def flattenToSingleLine: String = {
      // stripMargin removes each line's leading whitespace up to a '|' before the lines are joined
      // with spaces and runs of whitespace collapse.
      str.stripMargin
        .blankLinesRemoved
        .replaceAll("\\n", " ")
        .trimExtraWhitespace
    }

    def replaceLast(from: String, to: String): String = {
      val index = str.lastIndexOf(from)
      // Only the last occurrence is patched, so "a.b.c".replaceLast(".", "_") gives "a.b_c"; with
      // no match the input comes back unchanged.
      if (index < 0) str else str.patch(index, to, from.length)
    }

    def escapeSingleQuotes: String = {
      // Escapes with a backslash, whereas the next method doubles each quote, so "it's" becomes
      // "it\'s" here and "it''s" there.
      str.replace("'", "\\'")
    }

    def escapeSingleQuotesByDoubling: String = {
      str.replace("'", "''")
    }

    def toByteBuffer(charset: Charset = Charset.defaultCharset()): ByteBuffer = {
      ByteBuffer.wrap(str.getBytes(charset))
    }
  }

  object StringOps {
    /**
     * Sealed so the three implicit classes below are the only splitters; sepSize defaults to one
     * character.
     */
    sealed trait PairSplitterMagnet {
      def sepIndexOf(str: String): Int

      val sepSize: Int = 1
    }

    implicit class PairSplitByChar(private val value: Char) extends PairSplitterMagnet {
      override def sepIndexOf(str: String): Int = str.indexOf(value)
    }

    implicit class PairSplitByString(private val value: String) extends PairSplitterMagnet {
      override def sepIndexOf(str: String): Int = str.indexOf(value)

      override val sepSize: Int = value.length
    }

    implicit class PairSplitByRegex(private val value: scala.util.matching.Regex) extends PairSplitterMagnet {
      override def sepIndexOf(str: String): Int = {
        // The split point is the end of a regex match anchored at the start of the string, and
        // having no match throws instead of returning -1, so toPair's require is not what reports
        // it.
        value.findPrefixOf(str) match {
          case Some(left) => left.length
          case None => throw new NoSuchElementException(s"No matching for separator regex: $value")
        }
      }
    }
  }

  implicit class JavaDurationOps(private val duration: java.time.Duration) extends AnyVal {
    /**
     * Sub-millisecond precision is truncated by the toMillis conversion.
     */
    def asScala: Duration = duration.toMillis.millis
  }

  implicit class DurationOps(private val duration: Duration) extends AnyVal {
    /**
     * Infinite or undefined Scala durations have no Java counterpart, so they are rejected rather
     * than clamped.
     */
    def asJava: java.time.Duration = if (duration.isFinite) {
      java.time.Duration.ofMillis(duration.toMillis)
    } else {
      throw new IllegalArgumentException(s"Only finite Duration of Scala can be converted to Java: [Actual] $duration")
    }
  }

  implicit class TimerOps(private val timer: Timer) extends AnyVal {
    /**
     * The returned TimerTask lets the caller cancel the scheduled run.
     */
    def scheduleOnce[T](delayMillis: Long)(op: => T): TimerTask = {
      val task = TimerUtils.newTask(op)
      timer.schedule(task, delayMillis)
      task
    }

    def scheduleNewTaskAtFixedRate[T](delayMillis: Long, intervalMillis: Long)(op: => T): TimerTask = {
      val task = TimerUtils.newTask(op)
      timer.scheduleAtFixedRate(task, delayMillis, intervalMillis)
      task
    }
  }

  implicit class ExecutorServiceOps(private val executorService: ExecutorService) extends AnyVal {
    def awaitTermination(timeout: Duration): Boolean = {
      // Converts through milliseconds; an infinite Duration throws from toMillis.
      executorService.awaitTermination(timeout.toMillis, TimeUnit.MILLISECONDS)
    }
  }

  implicit class RandomOps(private val random: Random) extends AnyVal {
    def between(minInclusive: Int, maxExclusive: Int): Int = {
      require(minInclusive < maxExclusive, "Invalid bounds")

      // When the bounds span more than Int.MaxValue the subtraction overflows to a negative
      // number, which selects the rejection loop below; for example between(-2000000000,
      // 2000000000) takes that path.
      val difference = maxExclusive - minInclusive
      if (difference >= 0) {
        random.nextInt(difference) + minInclusive
      } else {
        // The interval size here is greater than Int.MaxValue,
        // so the loop will exit with a probability of at least 1/2.
        def loop: Int = {
          val n = random.nextInt()
          if (n < minInclusive || n >= maxExclusive) loop else n
        }
        loop
      }
    }

    // [0, n)
    def nextLong(n: Long): Long = {
      // Each round narrows the bound to about half and may add the discarded part as an offset, so
      // the final nextInt draw fits in an Int while the sum stays in [0, n).
      require(n > 0, "n must be positive")

      //  Divide n by two until small enough for nextInt. On each
      //  iteration, randomly choose whether to include the high half
      //  in the result (offset).

      var offset = 0L
      var _n = n

      // For n = 2^32 the loop runs twice, leaving a bound of 2^30 for nextInt.
      while (_n >= Integer.MAX_VALUE) {
        val bits = random.nextInt(2)
        val halfn = _n >>> 1
        val nextn = if ((bits & 2) == 0) halfn else _n - halfn
        if ((bits & 1) == 0) {
          offset += _n - nextn
        }
        _n = nextn
      }
      offset + random.nextInt(_n.toInt)
    }

    // [minInclusive, maxExclusive)
    def between(minInclusive: Long, maxExclusive: Long): Long = {
      require(minInclusive < maxExclusive, "Invalid bounds")

      val difference = maxExclusive - minInclusive
      if (difference >= 0) {
        // will not overflow
        nextLong(difference) + minInclusive
      } else {
        // The interval size here is greater than Long.MaxValue,
        // so the loop will exit with a probability of at least 1/2.
        def loop: Long = {
          val n = random.nextLong()
          if (n < minInclusive || n >= maxExclusive) loop else n
        }
        loop
      }
    }

    /**
     * The result is the absolute value of a shifted random Long.
     */
    def nextNonNegativeLong(): Long = Math.abs(random.nextLong - 1)

    def nextFixedAlphanumeric(n: Int): String = random.alphanumeric.take(n).mkString
    /**
     * The length itself is random in [0, n), so an empty string is possible and n must be
     * positive.
     */
    def nextVariableAlphanumeric(n: Int): String = random.alphanumeric.take(random.nextInt(n)).mkString
    def nextVariableAlphanumeric(minInclusive: Int, maxExclusive: Int): String = {
      random.alphanumeric.take(between(minInclusive, maxExclusive)).mkString
    }

    def nextFixedCustomAlphanumeric(n: Int)(p: Char => Boolean): String = {
      // Filtering the endless alphanumeric stream before take keeps the length at exactly n.
      random.alphanumeric.filter(p).take(n).mkString
    }
    def nextVariableCustomAlphanumeric(n: Int)(p: Char => Boolean): String = {
      random.alphanumeric.filter(p).take(random.nextInt(n)).mkString
    }

    def nextFixedAlphabetic(n: Int): String = nextFixedCustomAlphanumeric(n)(_.isLetter)
    def nextVariableAlphabetic(n: Int): String = nextVariableCustomAlphanumeric(n)(_.isLetter)

    def nextFixedNumeric(n: Int): String = nextFixedCustomAlphanumeric(n)(_.isDigit)
    def nextVariableNumeric(n: Int): String = nextVariableCustomAlphanumeric(n)(_.isDigit)

    // [1970-01-01, n)
    def nextDate(n: LocalDate = LocalDate.now): LocalDate = LocalDate.ofEpochDay(random.nextInt(n.toEpochDay.toInt))

    // [from, to]
    def nextDate(from: LocalDate, to: LocalDate): LocalDate = {
      val fromDay = from.toEpochDay
      // Adding one makes both ends inclusive; from equal to to gives diff 1 and so returns that
      // day.
      val diff = to.toEpochDay - fromDay + 1
      if (diff <= 0) {
        throw new IllegalStateException(s"Invalid range of date: from '$from' to '$to'")
      }
      LocalDate.ofEpochDay(fromDay + nextLong(diff))
    }

    // [LocalTime.MIN, n)
    def nextTime(n: LocalTime = LocalTime.MAX): LocalTime = LocalTime.ofSecondOfDay(random.nextInt(n.toSecondOfDay))

    // [from, to]
    def nextTime(from: LocalTime, to: LocalTime): LocalTime = {
      val fromSecond = from.toSecondOfDay
      // Works in whole seconds, so for 00:00:00 to 00:00:59 diff is 60 and any nanoseconds are
      // dropped.
      val diff = to.toSecondOfDay - fromSecond + 1
      if (diff <= 0) {
        throw new IllegalStateException(s"Invalid range of time: from '$from' to '$to'")
      }
      LocalTime.ofSecondOfDay(fromSecond + nextLong(diff))
    }

    // Date in [1970-01-01, maxDate), time in [LocalTime.MIN, maxTime)
    def nextDateTime(maxDate: LocalDate = LocalDate.now, maxTime: LocalTime = LocalTime.MAX): LocalDateTime = {
      // Date and time are drawn independently, and the default maxDate requires today to be after
      // the epoch day or nextInt gets a non-positive bound.
      LocalDateTime.of(nextDate(maxDate), nextTime(maxTime))
    }

    // Date in [fromDate, toDate], time in [fromTime, toTime]
    def nextDateTime(fromDate: LocalDate, fromTime: LocalTime, toDate: LocalDate, toTime: LocalTime): LocalDateTime = {
      LocalDateTime.of(nextDate(fromDate, toDate), nextTime(fromTime, toTime))
    }
  }
}
