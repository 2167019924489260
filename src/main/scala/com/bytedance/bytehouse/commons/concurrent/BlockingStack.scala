package com.bytedance.bytehouse.commons.concurrent

import com.bytedance.bytehouse.commons.SimpleStack

/**
 * A LIFO stack of at most maxSize elements: pop blocks while it is empty, push while it is full.
 */
final class BlockingStack[T](val maxSize: Int) {
  private val underlying = SimpleStack.empty[T]
  private var count = 0

  def push(x: T): Unit = synchronized {
    while (count >= maxSize) wait()
    underlying.push(x)
    count += 1
    notifyAll()
  }

  def pop(): T = synchronized {
    while (count == 0) wait()
    count -= 1
    notifyAll()
    underlying.pop().get
  }

  def size: Int = synchronized(count)

  def isFull: Boolean = size >= maxSize

  def isEmpty: Boolean = size == 0

  def waitUntilFull(): Unit = synchronized {
    while (count < maxSize) wait()
  }
}
