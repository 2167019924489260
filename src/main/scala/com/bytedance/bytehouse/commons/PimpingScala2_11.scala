/*
 * Adds extension methods through implicit value classes: index search on iterators, foreach and
 * toTry on Either, and foreach on Java maps taking key and value as two arguments. It also
 * supplies an implicit Releasable so Using closes a Source.
 */
package com.bytedance.bytehouse.commons

import scala.io.Source
import scala.util.Try
import scala.util.Failure
import scala.util.Success
import scala.collection.JavaConverters._

object PimpingScala2_11 {
  // collection helpers missing from older Scala versions
  final implicit class IteratorOps[+A](private val it: Iterator[A]) extends AnyVal {

    /**
     * Consumes the iterator and returns an index counted from the start, not from `from`. For
     * example, on Iterator(a, b, a) with elem a and from 1, the first a is skipped and the result
     * is 2.
     */
    def findIndexOf[B >: A](elem: B, from: Int): Int = {
      var i = 0
      while (i < from && it.hasNext) {
        it.next()
        i += 1
      }
      while (it.hasNext) {
        if (it.next == elem) return i
        i += 1
      }
      -1
    }

    def indexWhere(p: A => Boolean, from: Int): Int = {
      // A negative from starts counting at 0, and drop with a negative count skips nothing.
      var i = math.max(from, 0)
      val dropped = it drop from
      while (dropped.hasNext) {
        if (p(dropped.next)) return i

        i += 1
      }
      -1
    }

  }

  final implicit class EitherOps[+A, +B](private val either: Either[A, B]) extends AnyVal {

    def foreach[U](f: B => U): Unit = either match {
      case Right(b) => f(b); ()
      case _        => ()
    }

    /**
     * Compiles only when the Left type is a Throwable, and that Throwable becomes the Failure.
     */
    def toTry(implicit ev: A <:< Throwable): Try[B] = either match {
      case Right(b) => Success(b)
      case Left(a)  => Failure(a)
    }
  }

  implicit object SourceIsReleasable extends Using.Releasable[Source] {
    def release(resource: Source): Unit = resource.close()
  }

  final implicit class JavaMapOps[K, V](private val aMap: java.util.Map[K, V]) extends AnyVal {

    def foreach[U](f: (K, V) => U): Unit = {
      aMap.asScala foreach { case (k, v) => f(k, v) }
    }
  }

  // stand-in for the nowarn annotation
  class nowarn(value: String = "") extends scala.annotation.Annotation with scala.annotation.StaticAnnotation
}
