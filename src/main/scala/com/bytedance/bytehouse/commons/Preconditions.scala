package com.bytedance.bytehouse.commons

/**
 * Each check returns its argument, so it can wrap the value where it is used.
 */
object Preconditions {

  def checkNotNull[T](x: T): T = {
    if (x == null) throw new NullPointerException("Unexpected null value")
    x
  }

  def checkNonBlank(s: String): String = {
    if (checkNotNull(s).trim.isEmpty) throw new IllegalArgumentException("Unexpected blank string")
    s
  }

  def checkArgument[T](x: T, p: T => Boolean): T = {
    if (!p(x)) throw new IllegalArgumentException(s"Invalid argument: $x")
    x
  }
}
