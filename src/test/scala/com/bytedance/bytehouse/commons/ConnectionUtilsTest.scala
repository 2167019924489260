/*
 * Checks that an HTTP GET probe returns false once its own timeout passes when the server never
 * answers.
 */
package com.bytedance.bytehouse.commons

import java.net.{ServerSocket, URL}
import java.time.Duration

import com.bytedance.bytehouse.commons.ConnectionUtils.UrlOps
import com.bytedance.bytehouse.commons.RetryUtils.Timeout
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.duration._

class ConnectionUtilsTest {

  /** The socket takes the connection but nothing ever answers it. */
  @Test def httpCheckGivesUpAfterTheTimeoutWhenNoResponseComes(): Unit =
    // Port 0 picks a free port; the listening socket completes TCP connects, though nothing reads
    // or replies.
    Using.resource(new ServerSocket(0)) { server =>
      val url = new URL(s"http://127.0.0.1:${server.getLocalPort}/")
      // The 10 s cap fails the test if the 300 ms timeout is not honoured.
      assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), () => url.isHttpConnectableByGet(Timeout(300.millis))))
    }
}
