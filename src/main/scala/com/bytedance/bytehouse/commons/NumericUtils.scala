/*
 * Converts a value of unknown runtime type to an Int or a Long by matching it against Scala, Java
 * and Guava numeric types and strings. Any other type throws IllegalArgumentException naming its
 * class.
 */
package com.bytedance.bytehouse.commons

import java.math.{BigDecimal => JBigDecimal, BigInteger => JBigInt}

import com.google.common.primitives.{UnsignedInteger, UnsignedLong}

object NumericUtils {

    /**
     * The Int result is boxed into a java.lang.Integer. Wider inputs narrow without range checks:
     * a Long keeps its low 32 bits, so 4294967297L becomes 1, and fractions truncate toward zero,
     * so 2.9 becomes 2.
     */
    def toInt(x: Any): Integer = x match {
        case x: Long           => x.toInt
        case x: Int            => x
        case x: Short          => x.toInt
        case x: Byte           => x.toInt
        case x: Double         => x.toInt
        case x: Float          => x.toInt
        // Strings are parsed, so non-numeric text throws NumberFormatException with its own
        // message instead of the one in the last case.
        case x: String         => x.toInt
        case x: BigInt         => x.toInt
        case x: JBigInt        => x.intValue
        case x: BigDecimal     => x.toInt
        case x: JBigDecimal    => x.intValue
        case x: UnsignedLong   => x.intValue()
        case x: UnsignedInteger => x.intValue()
        case _                 => throw new IllegalArgumentException(s"Failed to cast '${x.getClass.getName}' to Int: $x")
    }

    def toLong(x: Any): Long = x match {
        case x: Long           => x
        case x: Int            => x.toLong
        case x: Short          => x.toLong
        case x: Byte           => x.toLong
        case x: Double         => x.toLong
        case x: Float          => x.toLong
        case x: String         => x.toLong
        case x: BigInt         => x.toLong
        case x: JBigInt        => x.longValue
        case x: BigDecimal     => x.toLong
        case x: JBigDecimal    => x.longValue
        // Guava's longValue returns the raw 64 bits, so an unsigned value above Long.MaxValue
        // comes out negative.
        case x: UnsignedLong   => x.longValue()
        case x: UnsignedInteger => x.longValue()
        case _                 => throw new IllegalArgumentException(s"Failed to cast '${x.getClass.getName}' to Long: $x")
    }

}
