/*
 * Abstraction that produces a T from two arguments, A1 and A2.
 */
package com.bytedance.bytehouse.commons

trait Builder2[A1, A2, T] {
  def build(a1: A1, a2: A2): T
}
