/*
 * Computes an unsigned 64-bit hash of an integer value. applyToAny picks a typed apply overload
 * from the runtime type of its first argument. Each overload narrows its input to a Long, and the
 * Long overload mixes the bits with a fixed xor constant, xor-shifts and two unsigned
 * multiplications.
 */
package com.bytedance.bytehouse.clickhouse.functions

import java.math.BigInteger

import com.bytedance.bytehouse.expr4s._
import com.google.common.primitives.{UnsignedInteger, UnsignedLong}

object IntHash64 extends FunctionExpr("intHash64") {

  override def applyToAny(args: Any*): UnsignedLong =
    args(0) match {
      case x:  java.math.BigDecimal => apply(x)
      case x:  BigDecimal           => apply(x)
      case x:  BigInteger           => apply(x)
      case x:  BigInt               => apply(x)
      case x:  UnsignedLong         => apply(x)
      case x:  Long                 => apply(x)
      case x:  UnsignedInteger      => apply(x)
      case x:  Int                  => apply(x)
      // Types not listed here are rejected rather than coerced.
      case arg =>
        throw new IllegalArgumentException(
          s"Unsupported input type for ${this.getClass.getSimpleName}: ${arg.getClass.getName}"
        )
    }

  private final val InputModifier: Long = 0x4CF2D2BAAE6DA887L
  private final val Multiplier1:   UnsignedLong = UnsignedLong.fromLongBits(0xff51afd7ed558ccdL)
  private final val Multiplier2:   UnsignedLong = UnsignedLong.fromLongBits(0xc4ceb9fe1a85ec53L)

  /**
   * Decimal and big-integer inputs drop any fraction and keep only the low 64 bits, so values
   * outside the Long range wrap.
   */
  def apply(x: java.math.BigDecimal): UnsignedLong =
    apply(x.longValue())

  def apply(x: BigDecimal): UnsignedLong =
    apply(x.longValue)

  def apply(x: java.math.BigInteger): UnsignedLong =
    apply(x.longValue())

  def apply(x: BigInt): UnsignedLong =
    apply(x.longValue)

  /**
   * The raw bits are passed through, so a value above Long.MaxValue hashes as the matching
   * negative Long.
   */
  def apply(x: UnsignedLong): UnsignedLong =
    apply(x.longValue())

  def apply(x: UnsignedInteger): UnsignedLong =
    apply(x.longValue())

  /**
   * Sign extension makes -1 hash the same as -1L.
   */
  def apply(x: Int): UnsignedLong =
    apply(x.toLong)

  // mixes the bits with xor-shifts and unsigned multiplications
  def apply(x0: Long): UnsignedLong = {
    var x = x0

    x ^= InputModifier
    // The >>> operator shifts in zeros rather than copies of the sign bit.
    x ^= x >>> 33
    // times keeps the low 64 bits of the product, which are the same bits a signed Long multiply
    // would give.
    x = (UnsignedLong.fromLongBits(x) times Multiplier1).longValue()
    x ^= x >>> 33
    x = (UnsignedLong.fromLongBits(x) times Multiplier2).longValue()
    x ^= x >>> 33

    UnsignedLong.fromLongBits(x)
  }

  override type ReturnType = UnsignedLong
}
