/*
 * Runs an operation again and again until it succeeds or an attempt quota says to stop, sleeping
 * between tries for a fixed time or for a time taken from an ExponentialBackoff. retryWith drives
 * the loop over Try results, and retry wraps a plain thunk in Try. checkWithRetries instead polls
 * a predicate and passes it a larger Timeout on each retry. A delay object can be shared across
 * calls, so a BackoffDelay keeps its state until reset is called.
 */
package com.bytedance.bytehouse.commons

import org.apache.logging.log4j.LogManager

import scala.annotation.tailrec
import scala.concurrent.duration._
import scala.util.{Failure, Try}

import TimeUtils.sleep

object RetryUtils {

  @transient private lazy val log = LogManager.getLogger(this.getClass)

  // ===========================================================================
  //                            Delay
  // ===========================================================================

  sealed trait DelayLike {
    protected def getDuration: FiniteDuration

    /**
     * getDuration is asked again on every call, so each execution of a BackoffDelay sleeps for the
     * backoff's next duration.
     */
    final def execute(): Unit = {
      val delayDuration = getDuration
      log.info(s"Delaying execution for $delayDuration ...")
      sleep(delayDuration)
    }

    /**
     * retryWith calls reset only after a success when resetDelayOnSuccess is set, and FixedDelay
     * has nothing to reset.
     */
    def reset(): Unit = {} // no-op by default
  }

  object FixedDelay {
    final val Zero = FixedDelay(Duration.Zero)
  }

  final case class FixedDelay(value: FiniteDuration) extends DelayLike {
    override protected def getDuration: FiniteDuration = value
  }

  final case class BackoffDelay(backoff: ExponentialBackoff) extends DelayLike {
    override protected def getDuration: FiniteDuration = backoff.nextDuration

    override def reset(): Unit = backoff.reset()
  }

  // ===========================================================================
  //                            Attempt Quota
  // ===========================================================================

  sealed trait AttemptQuota {
    def isExhausted: Boolean

    def isFinal: Boolean // is last attempt?

    def decrease(): AttemptQuota
  }

  final case class FiniteAttempt(value: Int) extends AttemptQuota {
    override def isExhausted: Boolean = value <= 0

    override def isFinal: Boolean = value == 1

    /**
     * Stopping at Int.MinValue keeps the count from wrapping around to Int.MaxValue.
     */
    override def decrease(): AttemptQuota = if (value == Int.MinValue) this else copy(value - 1)
  }

  case object InfiniteAttempt extends AttemptQuota {
    override def isExhausted: Boolean = false

    override def isFinal: Boolean = false

    override def decrease(): AttemptQuota = this
  }

  object AttemptQuota {
    final val Inf: AttemptQuota = InfiniteAttempt

    /**
     * A zero or negative count means no limit: AttemptQuota(0) gives InfiniteAttempt, while
     * AttemptQuota(3) gives three attempts.
     */
    def apply(n: Int): AttemptQuota = if (n > 0) FiniteAttempt(n) else Inf
  }

  // ===========================================================================
  //                              Timeout
  // ===========================================================================

  final case class Timeout(value: Duration) extends AnyVal {
    def toMillis: Long = value.toMillis

    def toMillisInt: Int = toMillis.toInt

    /**
     * Adds one second and then truncates, so 2.5 seconds becomes 3.
     */
    def ceilToSecondsInt: Int = (value + 1.second).toSeconds.toInt

    def *(factor: Double): Timeout = Timeout(value * factor)
  }

  // ===========================================================================
  //                         Retry - Untyped
  // ===========================================================================

  /**
   * Keeps executing `op` until it returns a `Success` or `attemptQuota` is exhausted (whichever is earlier)
   *
   * Returns either the eventual Success or the last Failure
   */
  @tailrec
  def retryWith[T](delay: DelayLike,
                   attemptQuota: AttemptQuota,
                   resetDelayOnSuccess: Boolean)
                  (op: () => Try[T]): Try[T] = {
    // On failure, only isFinal ends the loop, and isExhausted is not checked. With
    // FiniteAttempt(3), the first failure decreases the quota to 2 and the second to 1, so the
    // third failure is returned.
    op() match {
      case res@Failure(ex) if !attemptQuota.isFinal =>
        log.warn(s"Retrying failed execution ...", ex)
        delay.execute()
        retryWith(delay, attemptQuota.decrease(), resetDelayOnSuccess)(op)

      case res =>
        // Resetting only on success lets a shared BackoffDelay start over for the next operation,
        // while a final failure leaves it where it was.
        if (resetDelayOnSuccess && res.isSuccess) delay.reset()
        res
    }
  }

  // Convenient wrapper for `retryWith`
  def retry[T](delay: DelayLike,
               attemptQuota: AttemptQuota,
               resetDelayOnSuccess: Boolean)
              (op: () => T): Try[T] = {
    retryWith(delay, attemptQuota, resetDelayOnSuccess)(() => Try(op()))
  }

  def checkWithRetries(p: Timeout => Boolean)
                      (implicit timeout: Timeout,
                       delay: DelayLike = FixedDelay.Zero,
                       attemptQuota: AttemptQuota = InfiniteAttempt): Boolean = {
    // Parameterising on timeout enables using an increasing sequence of timeouts across retries,
    // or reusing a pre-decided sequence of timeouts.
    require(!attemptQuota.isExhausted)

    @tailrec
    def attempt(remainingQuota: AttemptQuota, timeoutMultiplier: Int): Boolean = {
      val isTrue = p(timeout * timeoutMultiplier)
      // A true result returns at once, and the final attempt's result is returned with no further
      // delay.
      if (isTrue || remainingQuota.isFinal) isTrue
      else {
        delay.execute()
        // Each retry doubles the timeout passed to p: with a 5s timeout the attempts get 5s, 10s,
        // 20s, and so on, up to 2^30 times the timeout.
        attempt(remainingQuota.decrease(), (timeoutMultiplier << 1) max timeoutMultiplier)
      }
    }

    attempt(attemptQuota, 1)
  }

}
