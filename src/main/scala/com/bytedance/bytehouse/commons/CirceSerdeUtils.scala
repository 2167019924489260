/*
 * Converts values to and from compact JSON bytes using circe encoders and decoders, with implicit
 * wrappers for method-style calls.
 */
package com.bytedance.bytehouse.commons

import io.circe.Decoder
import io.circe.Encoder
import io.circe.parser.decode
import io.circe.syntax._

import scala.util.Try

object CirceSerdeUtils {

  def serialize[T](x: T)(implicit encoder: Encoder[T]): Array[Byte] = x.asJson.noSpaces.getBytes()

  /**
   * Both directions use the platform default charset. Any JSON parse or decode error becomes a
   * Failure through toTry instead of being thrown.
   */
  def deserializeAs[T](bytes: Array[Byte])(implicit decoder: Decoder[T]): Try[T] =
    Try(new String(bytes))
      .map(decode[T])
      .flatMap(_.toTry)

  implicit final class SerializationOps[T](private val value: T) extends AnyVal {
    def serialized(implicit encoder: Encoder[T]): Array[Byte] = serialize(value)
  }

  implicit final class DeserializationOps(private val value: Array[Byte]) extends AnyVal {
    def deserializedAs[T](implicit decoder: Decoder[T]): Try[T] = deserializeAs(value)
  }
}
