package com.bytedance.bytehouse.commons

import com.bytedance.bytehouse.commons.ChainingOps._

import scala.concurrent.duration.{Duration, FiniteDuration}

/**
 * Each nextDuration doubles the one before, starting from initial and capped at max; reset starts
 * over from initial.
 */
final case class ExponentialBackoff(initial: FiniteDuration, max: Duration) {
  private var next: FiniteDuration = initial

  def nextDuration: FiniteDuration = synchronized {
    (max match {
      case m: FiniteDuration if next > m => m
      case _                             => next
    }).tap(current => next = current * 2)
  }

  def reset(): Unit = synchronized { next = initial }
}
