/*
 * Adds chaining helpers to any value through an implicit wrapper: tap runs a side effect and
 * returns the original value, while pipe and |> return the function's result.
 */
package com.bytedance.bytehouse.commons

import scala.language.implicitConversions

object ChainingOps extends ChainingSyntax

trait ChainingSyntax {

  @inline final implicit def scalaUtilChainingOps[T](a: T): ChainingOps[T] =
    new ChainingOps(a)
}

final class ChainingOps[T](private val self: T) extends AnyVal {

  def tap[U](f: T => U): T = { f(self); self }

  def pipe[U](f: T => U): U = f(self)

  def |>[U](f: T => U): U = pipe(f)
}
