package com.bytedance.bytehouse.clickhouse.functions

import java.math.BigInteger
import java.nio.charset.StandardCharsets

import com.bytedance.bytehouse.expr4s.FunctionExpr
import com.google.common.primitives.{UnsignedInteger, UnsignedLong}
import net.openhft.hashing.LongHashFunction

/**
 * ClickHouse-compatible xxHash64: XXH64 over the bytes of each argument as the server holds them,
 * UTF-8 for strings and the little-endian bytes of the value's own width for numbers. The hashes of
 * several arguments are combined as the server does, by hashing the 16 bytes of the hash so far
 * followed by the next one.
 */
abstract class AbstractXxHash64(name: String, seed: Long, numArgs: Int) extends FunctionExpr(name, numArgs) {

  /**
   * The hash of a null argument; a null hash makes the whole result null.
   */
  protected val nullHash: UnsignedLong

  /**
   * Applied to the arguments of each call before they are hashed.
   */
  protected val prepareMultiArgs: Seq[Any] => Seq[Any]

  @transient private lazy val xx = LongHashFunction.xx(seed)

  override def applyToAny(args: Any*): UnsignedLong =
    prepareMultiArgs(args).map(hashOf).reduceLeft { (h1, h2) =>
      if (h1 == null || h2 == null) null
      else UnsignedLong.fromLongBits(xx.hashLongs(Array(h1.longValue, h2.longValue)))
    }

  private def hashOf(arg: Any): UnsignedLong =
    if (arg == null) nullHash
    else UnsignedLong.fromLongBits(arg match {
      case x: String          => xx.hashBytes(x.getBytes(StandardCharsets.UTF_8))
      case x: Array[Byte]     => xx.hashBytes(x)
      case x: Byte            => xx.hashByte(x)
      case x: Short           => xx.hashShort(x)
      case x: Int             => xx.hashInt(x)
      case x: Long            => xx.hashLong(x)
      case x: Float           => xx.hashInt(java.lang.Float.floatToRawIntBits(x))
      case x: Double          => xx.hashLong(java.lang.Double.doubleToRawLongBits(x))
      case x: UnsignedInteger => xx.hashInt(x.intValue)
      case x: UnsignedLong    => xx.hashLong(x.longValue)
      case x: BigInteger      => xx.hashLong(x.longValue)
      case x: BigInt          => xx.hashLong(x.longValue)
      case other =>
        throw new IllegalArgumentException(
          s"Unsupported input type for ${this.getClass.getSimpleName}: ${other.getClass.getName}"
        )
    })

  override type ReturnType = UnsignedLong
}
