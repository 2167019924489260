/*
 * Checks that an OctopusLike arm retries a failing op and then regenerates its muscles, counting
 * generations.
 */
package com.bytedance.bytehouse.commons

import com.bytedance.bytehouse.commons.RetryUtils.FixedDelay
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class OctopusLikeTest {

  @Test def failedOpIsRetriedThenMusclesAreReborn(): Unit = {
    var generation = 0
    val octopus = new OctopusLike[String] {
      // Zero delays keep the retries from sleeping.
      override protected val opRetryDelay = FixedDelay.Zero
      override protected val rebornDelay = FixedDelay.Zero
      override protected def generateArmMuscles(): Vector[String] = {
        generation += 1
        Vector("a", "b").map(_ + generation)
      }
    }
    assertEquals(Seq("a1", "b1"), octopus.arms.map(_.op(_ => {})(identity)))
    // fails twice on the first muscles, then works on the reborn ones
    assertEquals("b2", octopus.arms(1).op(_ => {})(m => if (m.endsWith("1")) throw new IllegalStateException(m) else m))
    assertThrows(classOf[IllegalStateException], () => octopus.arms(0).op(_ => {})(m => throw new IllegalStateException(m)))
    // Generation 1 at creation, 2 after the failures, and one more from the always-failing op.
    assertEquals(3, generation)
  }
}
