/*
 * Checks retry against attempt quotas and delay policies, and exponential backoff growth, cap and
 * reset.
 */
package com.bytedance.bytehouse.commons

import com.bytedance.bytehouse.commons.RetryUtils._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.duration._
import scala.util.Success

class RetryUtilsTest {

  @Test def retryWithFixedDelayUntilQuotaIsUsed(): Unit = {
    var calls = 0
    val op = () => { calls += 1; if (calls < 3) throw new IllegalStateException(s"attempt $calls"); calls }
    // Calls 1 and 2 throw and call 3 returns 3, within the quota of three.
    assertEquals(Success(3), retry(FixedDelay(1.milli), AttemptQuota(3), resetDelayOnSuccess = false)(op))
    calls = -5
    val failure = retry(FixedDelay(1.milli), AttemptQuota(2), resetDelayOnSuccess = false)(op)
    // From −5 the two attempts are −4 and −3, both failing; the failure carries the last
    // exception.
    assertEquals("attempt -3", failure.failed.get.getMessage)
  }

  @Test def backoffDoublesUpToMaxAndResetsOnSuccess(): Unit = {
    val backoff = ExponentialBackoff(10.millis, 25.millis)
    // 10 doubles to 20, then 40 is capped at 25.
    assertEquals(Seq(10.millis, 20.millis, 25.millis), Seq.fill(3)(backoff.nextDuration))
    var calls = 0
    val result = retry(BackoffDelay(backoff), AttemptQuota(3), resetDelayOnSuccess = true) { () =>
      calls += 1
      if (calls < 2) throw new IllegalStateException("first attempt")
      calls
    }
    assertEquals(Success(2), result)
    // The success resets the shared backoff, so its next duration is 10 ms again, not the capped
    // 25.
    assertEquals(10.millis, backoff.nextDuration)
  }
}
