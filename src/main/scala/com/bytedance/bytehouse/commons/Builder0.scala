package com.bytedance.bytehouse.commons

/**
 * Produces a T with no arguments; build takes no parentheses.
 */
trait Builder0[T] {
  def build: T
}
