package com.bytedance.bytehouse.clickhouse.functions

import java.math.BigInteger

import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.expr4s.FunctionExpr
import com.google.common.primitives.{UnsignedInteger, UnsignedLong}

/**
 * Picks a slot in [0, divisor) as a Distributed table picks a shard: the value, read as an unsigned
 * integer of its own width, modulo the divisor. Floating-point values are truncated first.
 */
class Mod64(divisor: Int) extends FunctionExpr("mod64", 1) {

  override def applyToAny(args: Any*): Int = {
    val unsignedBits = args(0) match {
      case x: UnsignedLong    => x.longValue
      case x: UnsignedInteger => x.longValue
      case x: BigInteger      => x.longValue
      case x: BigInt          => x.longValue
      case x: Byte            => java.lang.Byte.toUnsignedLong(x)
      case x: Short           => java.lang.Short.toUnsignedLong(x)
      case x: Int             => Integer.toUnsignedLong(x)
      case x: Double          => x.toLong
      case x: Float           => x.toLong
      case other              => other.asInstanceOfLong
    }
    java.lang.Long.remainderUnsigned(unsignedBits, divisor).toInt
  }

  override type ReturnType = Int
}
