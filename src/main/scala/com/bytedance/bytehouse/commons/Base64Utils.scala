/*
 * Converts strings to and from the basic, URL-safe and MIME Base64 forms of java.util.Base64. Each
 * public method hands its text to a private helper along with a shared, lazily created encoder or
 * decoder. Decoding returns a Try, and the implicit class offers the same calls on String.
 */
package com.bytedance.bytehouse.commons

import java.util.Base64
import scala.util.Try

object Base64Utils {

  /**
   * Each coder is created only when first used and is then reused.
   */
  private lazy val basicEncoder = Base64.getEncoder
  private lazy val urlEncoder = Base64.getUrlEncoder
  private lazy val mimeEncoder = Base64.getMimeEncoder

  private lazy val basicDecoder = Base64.getDecoder
  private lazy val urlDecoder = Base64.getUrlDecoder
  private lazy val mimeDecoder = Base64.getMimeDecoder

  /**
   * getBytes uses the platform default charset, as does new String when decoding.
   */
  private def encode(str: String, encoder: Base64.Encoder): String = encoder.encodeToString(str.getBytes)

  def encode(str: String): String = encode(str, basicEncoder)

  def encodeUrl(str: String): String = encode(str, urlEncoder)

  def encodeMime(str: String): String = encode(str, mimeEncoder)

  private def decode(str: String, decoder: Base64.Decoder): Try[String] = decodeAsBytes(str, decoder).map(x => new String(x))
  /**
   * Malformed input makes decode throw IllegalArgumentException, which Try turns into a Failure.
   */
  private def decodeAsBytes(str: String, decoder: Base64.Decoder): Try[Array[Byte]] = Try(decoder.decode(str))

  def decode(str: String): Try[String] = decode(str, basicDecoder)
  def decodeAsBytes(str: String): Try[Array[Byte]] = decodeAsBytes(str, basicDecoder)

  def decodeUrl(str: String): Try[String] = decode(str, urlDecoder)

  def decodeMime(str: String): Try[String] = decode(str, mimeDecoder)

  implicit class Base64StringOps(val str: String) extends AnyVal {

    def toBase64: String = encode(str)

    def toBase64Url: String = encodeUrl(str)

    def toBase64Mime: String = encodeMime(str)

    def decodedFromBase64: Try[String] = decode(str)

    def decodedFromBase64AsBytes: Try[Array[Byte]] = decodeAsBytes(str)

    def decodedFromBase64Url: Try[String] = decodeUrl(str)

    def decodedFromBase64Mime: Try[String] = decodeMime(str)

  }

}
