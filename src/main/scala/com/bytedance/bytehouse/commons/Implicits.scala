/*
 * Adds implicit extension methods that coerce, check and convert values. AnyOps is the core: each
 * as-method pattern-matches an untyped value against the numeric, text, temporal and collection
 * types it accepts, then returns the target type or throws. The isValid-methods wrap those
 * coercions or casts in Try, so a wrong type or an out-of-range value gives false instead of an
 * exception. The private helpers hold the shared narrowing checks and the JDBC array unwrapping.
 * The other value classes are small adapters between Java and Scala options, futures and maps, and
 * for Booleans, Longs, times, dates, URI builders and regexes; no mutable state is shared.
 */
package com.bytedance.bytehouse.commons

import java.math.BigInteger
import java.math.{BigDecimal => JBigDecimal}
import java.nio.ByteBuffer
import java.sql.{Date => SQLDate}
import java.sql.{Time => SQLTime}
import java.sql.{Array => SQLArray}
import java.time.{Instant, LocalDate, LocalDateTime, LocalTime, ZoneId}
import java.util.concurrent.CompletableFuture
import java.util.{Optional, List => JList, Map => JMap}

import ByteUtils._
import ChainingOps._
import DateUtils.epochDaysToSqlDate
import TemporalUtils._
import org.apache.hc.core5.net.URIBuilder
import org.apache.logging.log4j.{LogManager, Logger}
import com.google.common.primitives.{UnsignedInteger, UnsignedLong}

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.util.Failure
import scala.util.Success
import scala.util.matching.Regex
import scala.reflect.ClassTag
import scala.util.Try

object Implicits {

  /**
   * Created on first use; only the coercion failures that pass their exception to tap with
   * log.error write to it.
   */
  @transient
  private lazy val log: Logger = LogManager.getLogger(getClass)

  /**
   * Only 0 and 1 map to a Boolean, so 2 or -1 throws IllegalArgumentException; asInstanceOfBoolean
   * routes all its integral and numeric-string inputs here.
   */
  @inline private def fromIntToBoolean(n: Int): Boolean = {
    n match {
      case 0 => false
      case 1 => true
      case n => throw new IllegalArgumentException(s"Invalid representation for Boolean: $n")
    }
  }

  /**
   * The value is widened to Long and range-checked before narrowing, so 40000 throws instead of
   * silently wrapping to -25536.
   */
  @inline private def toShort[A](x: A)(implicit num: Numeric[A]): Short = {
    val value = num.toLong(x)
    if (Short.MinValue <= value && value <= Short.MaxValue) {
      value.toShort
    } else {
      throw new IllegalArgumentException(s"Illegal value of a 16-bit integer: $value")
    }
  }

  // Unwraps JDBC arrays (possibly nested) into their backing array, which may hold primitives
  @scala.annotation.tailrec
  private def unwrapSqlArray(any: Any): Any = {
    any match {
      case arr: SQLArray => unwrapSqlArray(arr.getArray)
      case other         => other
    }
  }

  /**
   * Methods starting with as throw or return the target type; the isValid family turns the same
   * failures into false.
   */
  implicit class AnyOps(private val any: Any) extends AnyVal {

    def as[T]: Try[T] = Try { any.asInstanceOf[T] }

    def isConvertibleTo[T]: Boolean = this.as[T].isSuccess

    /**
     * A value of the wrong type fails only when p receives it; Try.filter catches that
     * ClassCastException as a Failure, so the result is false rather than an exception.
     */
    def isValid[T](p: T => Boolean): Boolean = this.as[T].filter(p).isSuccess

    /**
     * Option(null) is None, so this is true for null and for nothing else.
     */
    def isNull: Boolean = Option(any).isEmpty

    /**
     * Only an actual (boxed) Boolean passes; the string "true" or the Int 1 gives false, although
     * asInstanceOfBoolean would accept them.
     */
    def isValidBoolean: Boolean = any.isInstanceOf[Boolean]

    def isValidString(p: String => Boolean) = any.isValid[String](p)

    /**
     * For example, "abc" passes for length 3 but fails for 2 or 4, and any non-String value fails.
     */
    def isValidFixedString(length: Int) = any.isValidString(_.length == length)

    /**
     * An upper bound only, so the empty string passes for every non-negative length.
     */
    def isValidVarChar(length: Int) = any.isValidString(_.length <= length)

    def isValidBinary(p: Array[Byte] => Boolean) = any.isValid[Array[Byte]](p)

    /**
     * Compares the byte count exactly; a ByteBuffer is not accepted here even though
     * asInstanceOfByteArray takes one.
     */
    def isValidFixedBinary(length: Int) = any.isValidBinary(_.length == length)

    def isValidVarBinary(length: Int) = any.isValidBinary(_.length <= length)

    /**
     * Scala BigInt and BigDecimal also extend java.lang.Number, so they must be matched before the
     * Number case, which goes through longValue and would truncate or overflow them. BigDecimal
     * 2.7 becomes 2, a Double 3.9 becomes 3, and a malformed string such as "12a" leaves a Failure
     * holding the NumberFormatException.
     */
    def asBigInt: Try[BigInt] = Try {
      any match {
        case n: BigInt       => n
        case n: BigInteger   => BigInt(n)
        case n: BigDecimal   => n.toBigInt
        case n: JBigDecimal  => BigInt(n.toBigInteger)
        case n: java.lang.Number => BigInt(n.longValue)
        case s: String       => BigInt(s)
        case other           => throw new ClassCastException(s"Not possible to coerce [$other] from ${other.getClass} into a BigInt")
                                  .tap(ex => log.error(ex.getMessage))
      }
    }

    /**
     * False both when coercion fails and when p rejects the value; for example "300" coerces to
     * 300 but fails isValidByte because it exceeds 127.
     */
    def isValidInteger(p: BigInt => Boolean): Boolean = asBigInt.filter(p).isSuccess

    def isValidLong: Boolean = isValidInteger(n => n >= Long.MinValue && n <= Long.MaxValue)

    def isValidInt: Boolean = isValidInteger(n => n >= Int.MinValue && n <= Int.MaxValue)

    def isValidShort: Boolean = isValidInteger(n => n >= Short.MinValue && n <= Short.MaxValue)

    def isValidByte: Boolean = isValidInteger(n => n >= Byte.MinValue && n <= Byte.MaxValue)

    /**
     * The guards send out-of-range numbers to the last case, so the Int 200 throws
     * IllegalArgumentException. Strings and floating-point values are not accepted at all.
     */
    def asInstanceOfByte: Byte = {
      any match {
        case n: Byte => n
        case n: Long if Byte.MinValue <= n && n <= Byte.MaxValue => n.toByte
        case n: Int if Byte.MinValue <= n && n <= Byte.MaxValue => n.toByte
        case n: Short if Byte.MinValue <= n && n <= Byte.MaxValue => n.toByte
        case b: Boolean => if (b) 1.toByte else 0.toByte
        case other => throw new IllegalArgumentException(s"Illegal value for Byte/TinyInt: $other")
      }
    }

    /**
     * Longs outside the Int range miss their guard and end in the ClassCastException. A string is
     * first tried as true/false, then as an integer, so "1" gives true, "2" throws
     * IllegalArgumentException and "yes" throws NumberFormatException from toInt.
     */
    def asInstanceOfBoolean: Boolean = {
      any match {
        case n: Boolean => n
        case n: Byte    => fromIntToBoolean(n)
        case n: Short   => fromIntToBoolean(n)
        case n: Int     => fromIntToBoolean(n)
        case n: Long if n.isValidInt => fromIntToBoolean(n.toInt)
        case s: String  => Try(s.toBoolean).getOrElse(fromIntToBoolean(s.toInt))
        case other      => throw new ClassCastException(s"Not possible to coerce [$other] from ${other.getClass} into a Boolean")
                              .tap(ex => log.error(ex.getMessage))
      }
    }

    /**
     * Boolean maps to 1 or 0 and Int or Long go through the range check; strings, floats and
     * decimals throw ClassCastException.
     */
    def asInstanceOfShort: Short = {
      any match {
        case n: Boolean => if (n) 1.toShort else 0.toShort
        case n: Byte    => n.toShort
        case n: Int     => toShort(n)
        case n: Long    => toShort(n)
        case n: Short   => n
        case other      => throw new ClassCastException(s"Not possible to coerce [$other] from ${other.getClass} into a Short")
                              .tap(ex => log.error(ex.getMessage))
      }
    }

    /**
     * Decimals must have scale 0 as well as fit the range, so BigDecimal("5.0"), with scale 1, is
     * rejected although it is integral. A string such as "1.0" fails inside toInt with
     * NumberFormatException.
     */
    def asInstanceOfInt: Int = {
      any match {
        case n: Int     => n
        case n: Byte    => n.toInt
        case n: Short   => n.toInt
        case n: String  => n.toInt
        case n: Long =>
          if (Int.MinValue <= n && n <= Int.MaxValue) {
            n.toInt
          } else {
            throw new IllegalArgumentException(s"Illegal value of a 32-bit integer: $n [${n.getClass}]")
          }
        case n: BigInt =>
          if (n >= Int.MinValue && n <= Int.MaxValue) {
            n.toInt
          } else {
            throw new IllegalArgumentException(s"Illegal value of a 32-bit integer: $n [${n.getClass}]")
          }
        case n: BigInteger =>
          // The BigInt copy is used only for the bounds check; intValue is exact once the value is
          // known to fit.
          val y = BigInt(n)
          if (y >= Int.MinValue && y <= Int.MaxValue) {
            n.intValue()
          } else {
            throw new IllegalArgumentException(s"Illegal value of a 32-bit integer: $n [${n.getClass}]")
          }
        case n: BigDecimal =>
          if (n.scale == 0 && n >= Int.MinValue && n <= Int.MaxValue) {
            n.toInt
          } else {
            throw new IllegalArgumentException(s"Illegal value of a 32-bit integer: $n [${n.getClass}, precision=${n.precision}, scale=${n.scale}]")
          }
        case n: JBigDecimal =>
          val y = BigDecimal(n)
          if (y.scale == 0 && y >= Int.MinValue && y <= Int.MaxValue) {
            n.intValue
          } else {
            throw new IllegalArgumentException(s"Illegal value of a 32-bit integer: $n [${n.getClass}, precision=${n.precision()}, scale=${n.scale()}]")
          }
        case other =>
          throw new ClassCastException(s"Not possible to coerce [$other] from ${other.getClass} into a Int")
      }
    }

    /**
     * Same rules as asInstanceOfInt with 64-bit bounds, so BigInt(2).pow(63) throws and
     * BigDecimal("7.00") is rejected for its scale of 2.
     */
    def asInstanceOfLong: Long = {
      any match {
        case n: Long     => n
        case n: Byte     => n.toLong
        case n: Short    => n.toLong
        case n: Int      => n.toLong
        case n: String   => n.toLong
        case n: BigInt   =>
          if (n >= Long.MinValue && n <= Long.MaxValue) {
            n.toLong
          } else {
            throw new IllegalArgumentException(s"Illegal value of a 64-bit integer: $n [${n.getClass}]")
          }
        case n: BigInteger   =>
          val y = BigInt(n)
          if (y >= Long.MinValue && y <= Long.MaxValue) {
            n.longValue
          } else {
            throw new IllegalArgumentException(s"Illegal value of a 64-bit integer: $n [${n.getClass}]")
          }
        case n: BigDecimal   =>
          if (n.scale == 0 && n >= Long.MinValue && n <= Long.MaxValue) {
            n.toLong
          } else {
            throw new IllegalArgumentException(s"Illegal value of a 64-bit integer: $n [${n.getClass}, precision=${n.precision}, scale=${n.scale}]")
          }
        case n: JBigDecimal   =>
          val y = BigDecimal(n)
          if (y.scale == 0 && y >= Long.MinValue && y <= Long.MaxValue) {
            n.longValue
          } else {
            throw new IllegalArgumentException(s"Illegal value of a 64-bit integer: $n [${n.getClass}, precision=${n.precision()}, scale=${n.scale()}]")
          }
        case other          =>
          throw new ClassCastException(s"Not possible to coerce [$other] from ${other.getClass} into a Long")
      }
    }

    /**
     * Double.MinValue is the most negative finite double, so the checks reject decimals beyond
     * about ±1.8E308; BigDecimal("1e400") throws instead of becoming Infinity. UnsignedLong 2^64-1
     * becomes about 1.8446744073709552E19, losing precision without error.
     */
    def asInstanceOfDouble: Double = {
      any match {
        case n: Double          => n
        case n: Float           => n.toDouble
        case n: Long            => n.toDouble
        case n: Int             => n.toDouble
        case n: UnsignedLong    => n.doubleValue
        case n: UnsignedInteger => n.doubleValue
        case n: String          => n.toDouble
        case n: BigDecimal      =>
          if (n >= Double.MinValue && n <= Double.MaxValue) {
            n.toDouble
          } else {
            throw new IllegalArgumentException(s"Illegal value of a 64-bit floating-point number: $n [${n.getClass}, precision=${n.precision}, scale=${n.scale}]")
          }
        case n: JBigDecimal     =>
          val y = BigDecimal(n)
          if (y >= Double.MinValue && y <= Double.MaxValue) {
            n.doubleValue
          } else {
            throw new IllegalArgumentException(s"Illegal value of a 64-bit floating-point number: $n [${n.getClass}, precision=${n.precision()}, scale=${n.scale()}]")
          }
        case n: BigInt          =>
          val y = BigDecimal(n)
          if (y >= Double.MinValue && y <= Double.MaxValue) {
            n.toDouble
          } else {
            throw new IllegalArgumentException(s"Illegal value of a 64-bit floating-point number: $n [${n.getClass}]")
          }
        case n: BigInteger       =>
          val y = BigDecimal(n)
          if (y >= Double.MinValue && y <= Double.MaxValue) {
            n.doubleValue
          } else {
            throw new IllegalArgumentException(s"Illegal value of a 64-bit floating-point number: $n [${n.getClass}]")
          }
        case other              =>
          throw new ClassCastException(s"Not possible to coerce [$other] from ${other.getClass} into a Double")
      }
    }

    /**
     * A Double NaN or infinity fails both comparisons and throws; finite doubles in range are
     * rounded to the nearest float with no precision check.
     */
    def asInstanceOfFloat: Float = {
      any match {
        case n: Float           => n
        case n: Long            => n.toFloat
        case n: Int             => n.toFloat
        case n: UnsignedLong    => n.floatValue
        case n: UnsignedInteger => n.floatValue
        case n: String          => n.toFloat
        case n: Double          =>
          if (n >= Float.MinValue && n <= Float.MaxValue) {
            n.toFloat
          } else {
            throw new IllegalArgumentException(s"Illegal value of a 32-bit floating-point number: $n [${n.getClass}]")
          }
        case n: BigDecimal      =>
          if (n >= Float.MinValue && n <= Float.MaxValue) {
            n.toFloat
          } else {
            throw new IllegalArgumentException(s"Illegal value of a 32-bit floating-point number: $n [${n.getClass}, precision=${n.precision}, scale=${n.scale}]")
          }
        case n: JBigDecimal     =>
          val y = BigDecimal(n)
          if (y >= Float.MinValue && y <= Float.MaxValue) {
            n.floatValue
          } else {
            throw new IllegalArgumentException(s"Illegal value of a 32-bit floating-point number: $n [${n.getClass}, precision=${n.precision()}, scale=${n.scale()}]")
          }
        case n: BigInt          =>
          val y = BigDecimal(n)
          if (y >= Float.MinValue && y <= Float.MaxValue) {
            n.toFloat
          } else {
            throw new IllegalArgumentException(s"Illegal value of a 32-bit floating-point number: $n [${n.getClass}]")
          }
        case n: BigInteger      =>
          val y = BigDecimal(n)
          if (y >= Float.MinValue && y <= Float.MaxValue) {
            n.floatValue
          } else {
            throw new IllegalArgumentException(s"Illegal value of a 32-bit floating-point number: $n [${n.getClass}]")
          }
        case other              =>
          throw new ClassCastException(s"Not possible to coerce [$other] from ${other.getClass} into a Float")
      }
    }

    /**
     * An Int is read as days since the epoch and a Long as epoch milliseconds. The java.sql.Date
     * built from a Long gives its local date in the JVM default time zone.
     */
    def asInstanceOfLocalDate: LocalDate = {
      any match {
        case d: LocalDate => d
        case d: SQLDate   => d.toLocalDate
        case i: Int       => epochDaysToSqlDate(i).toLocalDate
        case l: Long      => new SQLDate(l).toLocalDate
        case s: String =>
          // Three parsers are tried in order: parseDate, then SQLDate.valueOf in yyyy-[m]m-[d]d
          // form, then the text as epoch milliseconds; only when all three fail is the
          // IllegalArgumentException thrown.
          Try {
            parseDate(s)
          }
          .recover { case _: Throwable =>
              SQLDate.valueOf(s).toLocalDate
          }
          .recover { case _: Throwable =>
              new SQLDate(s.toLong).toLocalDate
          }
          .getOrElse {
              throw new IllegalArgumentException(s"Failed to parse Date value: $s")
          }
        case other =>
          throw new IllegalArgumentException(s"Illegal Date value: $other")
      }
    }

    /**
     * Numeric inputs go to the caller's parseUnix; its result is cast to LocalTime, so returning
     * any other type throws ClassCastException. Strings fall back from parseTime to
     * SQLTime.valueOf's hh:mm:ss form to epoch milliseconds, as in asInstanceOfLocalDate.
     */
    def asInstanceOfLocalTime(parseUnix: Long => Any): LocalTime = {
      any match {
        case t: LocalTime => t
        case t: SQLTime   => t.toLocalTime
        case i: Int       => parseUnix(i.toLong).asInstanceOf[LocalTime]
        case l: Long      => parseUnix(l).asInstanceOf[LocalTime]
        case s: String =>
          Try {
            parseTime(s)
          }
          .recover { case _: Throwable =>
              SQLTime.valueOf(s).toLocalTime
          }
          .recover { case _: Throwable =>
              new SQLTime(s.toLong).toLocalTime
          }
          .getOrElse {
              throw new IllegalArgumentException(s"Failed to parse Time value: $s")
          }
        case other =>
          throw new IllegalArgumentException(s"Illegal Time value: $other")
      }
    }

    /**
     * The Long case comes before Number to stay exact, while other Numbers pass through
     * doubleValue. Int 7 thus becomes 7.0, with precision 2 and scale 1, and Float 0.1f becomes
     * 0.10000000149011612.
     */
    def asInstanceOfBigDecimal: BigDecimal = {
      any match {
        case n: BigDecimal  => n
        case n: JBigDecimal => BigDecimal(n)
        case n: BigInt      => BigDecimal(n)
        case n: BigInteger  => BigDecimal(BigInt(n))
        case n: Long        => BigDecimal(n)
        case n: Number      => BigDecimal(n.doubleValue)
        case s: String      => BigDecimal(s)
        case other          => throw new ClassCastException(s"Not possible to coerce [$other] from ${other.getClass} into a BigDecimal")
                                   .tap(ex => log.error(ex.getMessage))
      }
    }

    def asBigDecimal: Try[BigDecimal] = Try { any.asInstanceOfBigDecimal }

    def isValidDecimal(p: BigDecimal => Boolean): Boolean = asBigDecimal.filter(p).isSuccess

    /**
     * Checks the coerced value's precision and scale. For example "123.45" has precision 5 and
     * scale 2, so it passes (5, 2) but fails (4, 2).
     */
    def isValidDecimal(p: Int, s: Int): Boolean = {
      isValidDecimal((n: BigDecimal) => n.precision <= p && n.scale <= s)
    }

    /**
     * A Double NaN cannot become a BigDecimal, so it fails here through the failed coercion rather
     * than the range predicate.
     */
    def isValidDouble: Boolean = isValidDecimal((d: BigDecimal) => d >= Double.MinValue && d <= Double.MaxValue)

    def isValidFloat: Boolean = isValidDecimal((d: BigDecimal) => d >= Float.MinValue && d <= Float.MaxValue)

    /**
     * Elements that are not T are dropped silently instead of failing. The ClassTag makes the
     * element match a runtime check, so List(1, "a", 2) read as Int gives 1 and 2. The Array case
     * also covers primitive arrays that a JDBC getArray returns, and null ends in the
     * IllegalArgumentException.
     */
    def asInstanceOfIterable[T: ClassTag]: Iterable[T] = {
      unwrapSqlArray(any) match {
        case arr: JList[_]               => arr.asScala.collect { case elem: T => elem }
        case arr: Array[_]               => arr.collect { case elem: T => elem }
        case arr: Traversable[_]         => arr.toIterable.collect { case elem: T => elem }
        case other                       => throw new IllegalArgumentException(s"Failed to cast to Array value: $other")
      }
    }

    /**
     * There is no fallback case, so any other input, including null, ends in a scala.MatchError.
     */
    def asInstanceOfByteArray: Array[Byte] = {
      any match {
        case array: Array[Byte] => array
        case byteBuffer: ByteBuffer => byteBuffer.toArray
      }
    }

    /**
     * The mutable case is needed because the plain Map pattern only matches immutable maps.
     * Entries whose key or value has the wrong type are dropped, so Map("a" -> 1, "b" -> "x") read
     * as [String, Int] gives Map("a" -> 1).
     */
    def asInstanceOfMap[K: ClassTag, V: ClassTag]: Map[K, V] = {
      (any match {
        case javaMap: JMap[_, _] => javaMap.asScala.collect { case (k: K, v: V) => k -> v }
        case scalaMap: Map[_, _] => scalaMap.collect { case (k: K, v: V) => k -> v }
        case mutableMap: scala.collection.mutable.Map[_, _] => mutableMap.collect { case (k: K, v: V) => k -> v }
        case other => throw new RuntimeException(s"Invalid Java/Scala Map: $other")
      }).toMap
    }
  }

  /**
   * Both methods run f only for its side effect and return the original Boolean, so calls chain as
   * cond.ifTrue(a).ifFalse(b).
   */
  implicit class BooleanOps(private val bool: Boolean) extends AnyVal {

    def ifFalse[U](f: => U): Boolean = {
      if (!bool) f
      bool
    }

    def ifTrue[U](f: => U): Boolean = {
      if (bool) f
      bool
    }
  }

  implicit class LongOps(private val x: Long) extends AnyVal {

    /**
     * Byte i takes bits 8i to 8i+7 (i << 3 is 8i), so 0x0102 gives 02 01 00 00 00 00 00 00, and -1
     * gives eight 0xFF bytes.
     */
    def toBytesLittleEndian: Array[Byte] = {
      new Array[Byte](8) tap { bytes =>
        (0 until 8).foreach(i => bytes.update(i, ((x >> (i << 3)) & 0xFF).toByte))
      }
    }
  }

  implicit class JavaOptionalOps[T](private val opt: Optional[T]) extends AnyVal {

    /**
     * An empty Optional makes get throw NoSuchElementException, which Try turns into None.
     */
    def asScala: Option[T] = Try{ opt.get }.toOption
  }

  /**
   * The lower bound Null is required so that orNull can produce null for None, which ofNullable
   * maps to an empty Optional.
   */
  implicit class OptionOps[T >: Null](private val opt: Option[T]) extends AnyVal {

    def asJava: Optional[T] = Optional.ofNullable(opt.orNull)

    /**
     * Both return the same Option unchanged after the side effect, so they can be chained; ifSome
     * passes the contained value to f.
     */
    def ifNone[U](f: => U) = opt tap { _ => if (opt.isEmpty) f }

    def ifSome[U](f: T => U) = opt tap { _ => if (opt.isDefined) opt.foreach(f(_)) }

    /**
     * The XOR is true when exactly one side is defined, so Some(1) with None gives false, while
     * two Somes or two Nones give true.
     */
    def coexistsWith[U](another: Option[U]): Boolean     = !(opt.isDefined ^ another.isDefined)
  }

  implicit class TryOps[T](private val aTry: Try[T]) extends AnyVal {

    /**
     * The failure becomes Left holding f's result; f's return value is not thrown here.
     */
    def onFailure[U](f: Throwable => U): Either[U, T] =
      aTry match {
        case Success(value) => Right(value)
        case Failure(ex)    => Left(f(ex))
      }

    /**
     * Left(u).toTry becomes Failure(u), and get then throws u, so the caller sees f's exception in
     * place of the original one.
     */
    def getOrElseThrow[U <: Throwable](f: Throwable => U): T = aTry.onFailure(f).toTry.get
  }

  implicit class FutureOps[T](private val future: Future[T]) extends AnyVal {

    /**
     * The throw happens inside the onComplete callback on the executor, so the caller never
     * receives it; it goes to the ExecutionContext's failure reporting, and the method returns
     * Unit immediately.
     */
    def throwOnFailure[U <: Throwable](f: Throwable => U)(implicit executor: ExecutionContext) = {
      future.onComplete(_.getOrElseThrow(f))
    }

    /**
     * Returns the same future; it does not wait for f, and a failure inside f does not change the
     * result.
     */
    def tapOnComplete[U](f: Try[T] => U)(implicit executor: ExecutionContext): Future[T] = future.tap(_.onComplete(f))

    /**
     * Completion flows one way only, from the Scala future into the CompletableFuture; completing
     * or cancelling the Java side does not affect the Scala future.
     */
    def asJavaCompletable(implicit ec: ExecutionContext): CompletableFuture[T] = {
      val completableFuture = new CompletableFuture[T]()
      future.onComplete {
        case Success(x)  => completableFuture.complete(x)
        case Failure(ex) => completableFuture.completeExceptionally(ex)
      }
      completableFuture
    }
  }

  implicit class URIBuilderOps(private val uriBuilder: URIBuilder) extends AnyVal {

    /**
     * An empty Option leaves the builder untouched; both overloads return the same builder, so
     * calls chain.
     */
    def addOptionalParameter(param: String, valueOpt: Option[String]): URIBuilder = {
      valueOpt.foreach(v => uriBuilder.addParameter(param, v))
      uriBuilder
    }

    def addOptionalParameter(pairOpt: Option[(String, String)]): URIBuilder = {
      for ((k, v) <- pairOpt) uriBuilder.addParameter(k, v)
      uriBuilder
    }
  }

  implicit class LocalTimeOps(private val time: LocalTime) extends AnyVal {
    /**
     * Nanoseconds are truncated to whole milliseconds, so 01:00:00.0015 gives 3600001; the largest
     * result, 86,399,999, fits in an Int.
     */
    def toMillisOfDay: Int = (time.toNanoOfDay / 1000000).toInt
  }

  implicit class DateOps(private val date: SQLDate) extends AnyVal {
    /**
     * Division rounds toward negative infinity. For example, 86,400,000 ms gives day 1, and -1 ms
     * gives day -1.
     */
    def toEpochDay: Int = Math.floorDiv(date.getTime, 86400000L).toInt
  }

  implicit class LocalDateTimeOps(private val dt: LocalDateTime) extends AnyVal {
    /**
     * In a daylight-saving gap atZone shifts the time forward, and in an overlap it takes the
     * earlier offset.
     */
    def toInstant(zoneId: ZoneId): Instant = dt.atZone(zoneId).toInstant

    /**
     * The default zone is read at each call, so a change to the JVM default zone changes later
     * results.
     */
    def toEpochSecond(zoneId: ZoneId = ZoneId.systemDefault): Long = toInstant(zoneId).getEpochSecond

    def toEpochMillis(zoneId: ZoneId = ZoneId.systemDefault): Long = toInstant(zoneId).toEpochMilli
  }

  implicit class RegexOps(private val regex: Regex) extends AnyVal {

    /**
     * The whole input must match, so \d+ against "12a" is false, whereas findFirstIn would find
     * "12".
     */
    def `matches`(source: CharSequence): Boolean = regex.pattern.matcher(source).matches

    /**
     * Groups that did not take part in the match are null and are skipped, so (a)|(b) on "b" gives
     * Some("b"). A regex with no groups gives None even when it matches.
     */
    def captureFirstMatch(text: String): Option[String] = {
      for {
        m     <- regex.findFirstMatchIn(text)
        group <- (1 to m.groupCount).map(m.group).find(_ != null)
      } yield group
    }
  }

  implicit class MapOps[K, V](private val map: Map[K, V]) extends AnyVal {

    /**
     * Keys and values are stored via toString, so two keys with the same string form collapse into
     * one property.
     */
    def toProperties: java.util.Properties = {
      (new java.util.Properties()) tap { props =>
        for ((k, v) <- map) props.setProperty(k.toString, v.toString)
      }
    }
  }
}
