package com.bytedance.bytehouse.commons

import com.google.common.util.concurrent.RateLimiter

/**
 * Limits acquisitions to rateLimit permits per second; without a limit, acquire returns at once.
 */
final class SimpleRateLimiter(val rateLimit: Option[Double]) {
  private val limiter = rateLimit.map(RateLimiter.create)

  /**
   * Blocks until the permits are granted. Both acquire() and acquire()() acquire.
   */
  def acquire(permits: Int = 1)(): Unit = limiter.foreach(_.acquire(permits))
}
