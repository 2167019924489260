/*
 * Adds byte-unit suffixes to Long values as left shifts by multiples of ten bits, so 3.MB is 3 <<
 * 20 = 3145728.
 */
package com.bytedance.bytehouse.commons

object NumberUtils {

  implicit class Size(size: Long) {

    /** Bytes */
    def B: Long = size
    /** Kibibytes */
    def KB: Long = size << 10
    /** Mebibytes */
    def MB: Long = size << 20
    /** Gibibytes */
    def GB: Long = size << 30
    /** Tebibytes */
    def TB: Long = size << 40
    /** Pebibytes */
    def PB: Long = size << 50
  }

}
