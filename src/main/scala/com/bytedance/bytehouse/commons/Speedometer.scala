package com.bytedance.bytehouse.commons

import scala.annotation.tailrec
import scala.concurrent.duration._

/**
 * SpeedometerLike measures the speed of credits, on top of a sliding window.
 *
 */
trait SpeedometerLike {

  protected def unitTimeSpan: Duration

  private case class Credit(amount: Long, timestampMillis: Long) {

    def isExpiredWith(refTimeMillis: Long): Boolean =
      // Strict comparison keeps a credit that is exactly unitTimeSpan old.
      refTimeMillis - timestampMillis > unitTimeSpan.toMillis
  }

  private var credits: List[Credit] = Nil

  private var creditSum: Long = 0L

  @tailrec
  private def evictExpiryWith(refTimeMillis: Long): Unit = {
    credits.headOption match {
      case Some(cr) if cr.isExpiredWith(refTimeMillis) =>
        creditSum -= cr.amount
        credits = credits.tail
        evictExpiryWith(refTimeMillis)
      case _ =>
    }
  }

  protected def credit(amount: Long): Unit = this.synchronized {
    val currTimeMillis = System.currentTimeMillis
    evictExpiryWith(currTimeMillis)
    // Appending keeps credits oldest-first, which lets eviction stop at the first unexpired head.
    credits :+= Credit(amount, currTimeMillis)
    creditSum += amount
  }

  /**
   * @return Current speed (aka, average quantity per second)
   */
  def speed: Double = this.synchronized {
    evictExpiryWith(System.currentTimeMillis)
    creditSum.toDouble / unitTimeSpan.toSeconds
  }

  /**
   * Calculates the necessary delay time to make current speed match the target speed.
   * @param targetSpeed the target speed
   * @return the duration to delay if you want to decrease the current speed to match the target one.
   *         Duration.Zero will be returned if current speed is no greater than the target speed.
   */
  def delayToMatch(targetSpeed: Double): Duration = {
    val diff = speed - targetSpeed
    // Gaps of 0.001 or less give no delay. Example: speed 100, target 80 gives (20 / 100) * 1s =
    // 200 ms.
    if (diff > 0.001) {
      (diff / speed) * 1.second
    } else {
      0.second
    }
  }
}

class Speedometer(protected val unitTimeSpan: Duration = 1.second) extends SpeedometerLike {
  override def credit(amount: Long): Unit = super.credit(amount)
}
