/*
 * Keeps a vector of generated elements in an atomic reference and hands out random elements or
 * random contiguous slices of it. Each change builds a fresh vector from the current one inside
 * pool.transform, filling new slots through generateElement, while readers take one pool()
 * snapshot.
 */
package com.bytedance.bytehouse.commons

import java.util.concurrent.ThreadLocalRandom

import com.bytedance.bytehouse.commons.atomic._

/**
 * A pool of elements of same type.
 *
 * @tparam T Element type
 */
abstract class ElementPool[T](initSize: Int) {

  private val random = new scala.util.Random(ThreadLocalRandom.current())

  private val pool: AtomicRef[Vector[T]] = Atomic(generatePool(initSize))

  final def size: Int = pool().size

  /**
   * Reads the pool once so the index bound and the lookup use the same vector even if another call
   * replaces it meanwhile.
   */
  final def nextElement: T = { val p = pool(); p(random.nextInt(p.size)) }

  final def nextBatch(batchSize: Int): List[T] = {
    val start = {
      // Start is drawn from [0, size - batchSize], so the slice stays inside the pool. For size 10
      // and batch 4, start is 0..6. If batchSize >= size, start is 0 and the batch is the whole
      // pool, shorter than asked.
      val n = size - batchSize
      if (n > 0) random.nextInt(n + 1) else 0
    }
    pool().slice(start, start + batchSize).toList
  }

  final def fixedBatches(batchSize: Int): Iterator[List[T]] = {
    require(batchSize > 0)
    Iterator.continually(nextBatch(batchSize))
  }

  final def varBatches(minBatchSizeInclusive: Int, maxBatchSizeExclusive: Int): Iterator[List[T]] = {
    require(minBatchSizeInclusive > 0)
    // Each batch size is drawn from [min, max), so max must exceed min or between throws.
    Iterator.continually(nextBatch(random.between(minBatchSizeInclusive, maxBatchSizeExclusive)))
  }

  final def shuffle(): Unit = pool.transform { curr => shuffle(curr) }

  private def shuffle(curr: Vector[T]): Vector[T] = random.shuffle(curr)

  final def expand(deltaSize: Int): Unit = {
    if (deltaSize > 0) {
      pool.transform { curr => expand(curr, deltaSize) }
    }
  }

  private def expand(curr: Vector[T], deltaSize: Int): Vector[T] = curr ++ generatePool(deltaSize)

  final def shrink(deltaSize: Int): Unit = {
    if (deltaSize > 0) {
      pool.transform { curr =>
        // Removes the first deltaSize elements; at least one must remain, so shrinking a pool of
        // 10 by 10 throws.
        if (deltaSize < curr.size) shrink(curr, deltaSize)
        else throw new IllegalArgumentException(s"Oversize of shrinking: $deltaSize (>= $size)")
      }
    }
  }

  private def shrink(curr: Vector[T], deltaSize: Int): Vector[T] = curr.drop(deltaSize)

  final def resize(newSize: Int): Unit = {
    require(newSize > 0)
    pool.transform { curr =>
      val deltaSize = newSize - curr.size
      if (deltaSize > 0) expand(curr, deltaSize)
      else shrink(curr, -deltaSize)
    }
  }

  final def mutate(regenRatio: Double): Unit = {
    if (regenRatio < 0.0 || regenRatio > 1.0) {
      throw new IllegalArgumentException(s"Regeneration ratio out of range [0, 1]: $regenRatio")
    }

    val originSize = size
    // Truncation decides the branch: size 10 with ratio 0.35 regenerates 3 elements, while ratio
    // 0.05 gives 0 and only shuffles.
    val numRegenElems = (originSize * regenRatio).toInt

    if (numRegenElems == 0) {
      // No need to regenerate
      shuffle()
    }
    else if (numRegenElems == originSize) {
      // Full regeneration
      regenerate()
    }
    else {
      // Shrink + Expand + Shuffle.
      pool.transform { curr =>
        // Drops the first numRegenElems elements, appends as many new ones and shuffles, so the
        // size stays the same; with 3 of 10, seven old elements stay.
        shuffle(expand(shrink(curr, numRegenElems), numRegenElems))
      }
    }
  }

  final def mutate(): Unit = mutate(random.nextDouble())

  final def regenerate(): Unit = pool.transform { curr => generatePool(curr.size) }

  final def regenerate(newSize: Int): Unit = pool.set(generatePool(newSize))

  private def generatePool(poolSize: Int): Vector[T] = {
    require(poolSize > 0)
    Vector.fill(poolSize) { generateElement() }
  }

  protected def generateElement(): T
}

object ElementPool {
  def apply[T](size: Int, scaleFactor: Double = 1.0)(f: () => T): ElementPool[T] =
    // Scales the requested size up: 10 with scaleFactor 0.25 gives ceil(2.5) = 3 elements.
    new ElementPool[T](math.ceil(size * scaleFactor).toInt) {
      override protected def generateElement(): T = f()
    }
}
