/*
 * Abstraction whose op takes a side-effecting callback and a result-producing function over T.
 */
package com.bytedance.bytehouse.commons

trait CallByLambdaOperable0[T] {

  def op[U](f: T => Unit)(g: T => U): U

}
