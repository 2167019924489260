package com.bytedance.bytehouse.commons

/**
 * Produces a T with no arguments.
 */
trait Builder0[+T] {
  def build(): T
}
