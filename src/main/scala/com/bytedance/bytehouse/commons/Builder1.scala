/*
 * Abstraction that produces a T from one argument of type A.
 */
package com.bytedance.bytehouse.commons

trait Builder1[A, T] {
  def build(a: A): T
}
