/*
 * Implementers choose a base Duration, so that n.timeUnit gives n multiples of it.
 */
package com.bytedance.bytehouse.commons

import scala.concurrent.duration.Duration

trait CustomTimeUnit {
  def timeUnitBase: Duration

  implicit class IntOps(number: Int) {
    def timeUnit: Duration = timeUnitBase * number
  }
}
