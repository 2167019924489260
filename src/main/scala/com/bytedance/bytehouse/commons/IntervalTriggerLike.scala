package com.bytedance.bytehouse.commons

import java.util.Timer

import com.bytedance.bytehouse.commons.IntervalTriggerLike.IntervalTriggerException

import scala.util.{Failure, Success, Try}

/**
 * Calls triggerExecution() once triggerIntervalMillis has passed since the last
 * markTriggerTimestamp(), so an execution triggered elsewhere postpones the interval one.
 */
trait IntervalTriggerLike {

  protected def triggerIntervalMillis: Long

  protected def triggerExecution(): Unit

  @transient private lazy val triggerTimer = new Timer(s"IntervalTrigger@${Thread.currentThread().getName}", true)

  @volatile private var lastTriggerTimestamp: Long = System.currentTimeMillis()

  protected def markTriggerTimestamp(): Unit = lastTriggerTimestamp = System.currentTimeMillis()

  protected def scheduleIntervalTrigger(): Unit = scheduleTriggerAfter(triggerIntervalMillis)

  private def scheduleTriggerAfter(delayMillis: Long): Unit =
    triggerTimer.scheduleOnce(delayMillis) {
      val remainingMillis = lastTriggerTimestamp + triggerIntervalMillis - System.currentTimeMillis()
      if (remainingMillis > 0) scheduleTriggerAfter(remainingMillis) else triggerExecution()
    }

  /**
   * Runs op, then schedules the next trigger; a failure of either is thrown as an
   * IntervalTriggerException, and then nothing is scheduled.
   */
  protected def rescheduleIntervalTriggerAfter[U](op: => U): U =
    Try(op).flatMap(result => Try(scheduleIntervalTrigger()).map(_ => result)) match {
      case Success(result) => result
      case Failure(ex)     => throw new IntervalTriggerException("Failed to execute or reschedule the interval trigger", ex)
    }

  protected def shutdownIntervalTrigger(): Unit = triggerTimer.cancel()
}

object IntervalTriggerLike {
  final class IntervalTriggerException(message: String, cause: Throwable) extends RuntimeException(message, cause)
}
