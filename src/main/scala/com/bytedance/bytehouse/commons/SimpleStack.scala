package com.bytedance.bytehouse.commons

/**
 * A simple class for Stack data structure in a LIFO manner.
 *
 * @tparam T type of elements
 */
class SimpleStack[T] {

  private var underlying: List[T] = List.empty

  final def push(elem: T): Unit = underlying = elem :: underlying

  final def pop(): Option[T] = {
    val result = peek
    // The tail is only taken when peek found an element, so pop on an empty stack returns None
    // rather than throwing.
    result.foreach { _ => underlying = underlying.tail }
    result
  }

  final def peek: Option[T] = underlying.headOption

  final def isEmpty: Boolean = underlying.isEmpty

  final def nonEmpty: Boolean = underlying.nonEmpty
}

object SimpleStack {

  def empty[T]: SimpleStack[T] = new SimpleStack[T]()
}
