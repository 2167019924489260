/*
 * Checks the Atomic wrappers' arithmetic, transforms and compare-and-set, and that compare-and-set
 * waits while a foreach on the value is running.
 */
package com.bytedance.bytehouse.commons.atomic

import java.util.concurrent.CountDownLatch

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

class AtomicTest {

  @Test def transformsAndCompareAndSet(): Unit = {
    val count: AtomicInt = Atomic(1)
    count.increment()
    count += 3
    // 1 goes to 2, then 5; getAndTransform returns 5 and stores (5 + 1) % 3 = 0.
    assertEquals(5, count.getAndTransform(x => (x + 1) % 3))
    assertEquals(0, count())
    // 10 / 0 throws, and the stored value stays 0.
    assertThrows(classOf[ArithmeticException], () => count.transform(10 / _))
    assertEquals(0, count())

    val isClosed: AtomicBoolean = Atomic(false)
    assertTrue(isClosed.compareAndSet(expect = false, value = true))
    // The value is already true, so the second compare-and-set fails.
    assertFalse(isClosed.compareAndSet(expect = false, value = true))

    val offset: AtomicLong = Atomic(10L)
    offset += 5L
    assertEquals("current start: 15", s"current start: $offset")
  }

  /** An append through foreach must not land in a buffer that a compare-and-set swaps out meanwhile. */
  @Test def compareAndSetWaitsForForeach(): Unit = {
    val buffer = Atomic(new java.lang.StringBuilder)
    // In Scala each name gets its own evaluation of the right side, so these are two separate
    // latches.
    val appending, release = new CountDownLatch(1)
    new Thread(() => buffer.foreach { b => appending.countDown(); release.await(); b.append("x") }).start()
    appending.await()
    val old = buffer()
    val swap = Future(buffer.compareAndSet(old, new java.lang.StringBuilder))
    Thread.sleep(200)
    // The other thread is still inside foreach, so the swap must still be waiting.
    assertFalse(swap.isCompleted)
    release.countDown()
    assertTrue(Await.result(swap, 5.seconds))
    // The append landed in the old buffer before the swap replaced it.
    assertEquals("x", old.toString)
  }
}
