/*
 * Abstraction whose op takes an A and a function from T to U.
 */
package com.bytedance.bytehouse.commons

trait CallByLambdaOperable1[A, T] {

  def op[U](a: A)(f: T => U): U

}
