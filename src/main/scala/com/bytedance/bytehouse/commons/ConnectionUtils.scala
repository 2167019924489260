package com.bytedance.bytehouse.commons

import java.net._
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.RetryUtils.{DelayLike, FiniteAttempt, FixedDelay, Timeout}
import com.bytedance.bytehouse.commons.net.{NetAddress, NetAddressLike}
import org.apache.logging.log4j.{LogManager, Logger}

import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}

object ConnectionUtils {
  @transient
  private lazy val log: Logger = LogManager.getLogger(ConnectionUtils.getClass)

  final val DefaultConnectionTestPorts: Seq[Int] = Seq(23,443,80)

  /**
   * @example
   *          linux command: ping -c 1 -W 1 127.0.0.1
   *          mac command: ping -c 1 -t1 127.0.0.1
   *          windows command: ping -n 1 -w 1000 127.0.0.1
   */
  def isPingableByCommand(host: String)(implicit timeout: Timeout): Boolean = {
    // The command goes to exec as an argument array, so no shell parses the host. Only exit code 0
    // counts as pingable. Building the array sits outside the Try, so an unsupported OS throws out
    // of this method.
    Array(pingCommandFor(host), setPingCount(1), setPingTimeout(timeout), host).pipe { cmd =>
      Try(sys.runtime.exec(cmd)).map { p =>
        try p.waitFor() finally Seq(p.getOutputStream, p.getInputStream, p.getErrorStream).foreach(_.close())
      }.filter(_ == 0).isSuccess
    }
  }

  private def pingCommandFor(host: String): String =
    if (NetAddress.isValidIpv6(host)) "ping6"
    else "ping"

  /** Set send count of ICMP ECHO_REQUEST packets.
   * @return such as "-c 3"
   */
  private lazy val setPingCount: Int => String = {
    // Because this is a lazy val, the OS check runs on first use rather than when the object
    // loads.
    if (SystemUtils.isLinux || SystemUtils.isMac)
      "-c " + _
    else if (SystemUtils.isWindows)
      "-n " + _
    else
      throw new IllegalStateException("Unsupported OS type: " + SystemUtils.osName)
  }

  /**
   * Wait specified time to receive a reply.
   *
   * @return such as "-W 1"
   */
  private lazy val setPingTimeout: Timeout => String = {
    // Linux and macOS take whole seconds and Windows takes milliseconds. The macOS flag has no
    // space before its value, so 1 second gives "-t1".
    if (SystemUtils.isLinux)
      "-W " + _.ceilToSecondsInt
    else if (SystemUtils.isMac)
      "-t" + _.ceilToSecondsInt
    else if (SystemUtils.isWindows)
      "-w " + _.toMillis
    else
      throw new IllegalStateException("Unsupported OS type: " + SystemUtils.osName)
  }

  /**
   * Try to establish a TCP connection to target host:port
   * to decide if it is pingable.
   */
  def isPingableByTcp(host: String, port: Int)(implicit timeout: Timeout): Boolean =
    // A negative port falls back to trying 23, 443 and 80 in that order. Port 0 is not negative,
    // so it is tried as given.
    isPingableByTcp(host, if (port < 0) DefaultConnectionTestPorts else Seq(port))

  def isPingableByTcp(host: String, portCandidates: Seq[Int])(implicit timeout: Timeout): Boolean = {
    @tailrec
    def attempt(ports: Seq[Int], lastResult: Boolean = false): Boolean = {
      // Stops at the first port that connects. An empty candidate list returns false.
      if (lastResult || ports.isEmpty) lastResult
      else {
        // a socket is closed after a failed connect, so each port gets a fresh one
        val currentResult = Try {
          Using.resource(new Socket())(_.connect(new InetSocketAddress(host, ports.head), timeout.toMillisInt))
        }.isSuccess

        attempt(ports.tail, currentResult)
      }
    }

    attempt(portCandidates)
  }

  /**
   * Best attempt by InetAddress#isReachable(int)
   */
  def isPingable(host: String)(implicit timeout: Timeout): Boolean =
    Try(InetAddress.getByName(host).isReachable(timeout.toMillisInt)).getOrElse(false)

  sealed trait AddressExtractor {
    protected def unapplyAddress: NetAddressLike
  }

  sealed trait IsReachableLike extends AddressExtractor {

    /** Test if target is pingable via various approaches. */
    final def isReachable(implicit timeout: Timeout): Boolean = {
      // The checks run in order and stop at the first success: ping command, then TCP, then
      // InetAddress.
      val NetAddress(host, port) = unapplyAddress
      isPingableByCommand(host) ||
        isPingableByTcp(host, port) ||
        isPingable(host)
    }

    /** Continuously testing while timeout for each attempt. This method COULD BLOCK current thread. */
    final def isReachableWithRetries(implicit timeout: Timeout,
                                     delay: DelayLike = FixedDelay.Zero,
                                     attemptQuota: FiniteAttempt = defaultAttemptQuota): Boolean =
      // Each attempt runs with the full timeout. By default there are 3 attempts with no delay
      // between them.
      RetryUtils.checkWithRetries(isReachable(_))
  }

  implicit class NetAddressOps(private val addr: NetAddressLike) extends IsReachableLike with IsConnectableLike {
    override protected def unapplyAddress: NetAddressLike = addr

    override def isConnectable(implicit timeout: Timeout): Boolean =
      isPingableByTcp(addr.host, addr.port)
  }

  implicit class UriOps(private val uri: URI) extends IsReachableLike with IsConnectableLike {
    override protected def unapplyAddress: NetAddress = NetAddress.fromUri(uri)

    override def isConnectable(implicit timeout: Timeout): Boolean = {
      val NetAddress(host, port) = unapplyAddress
      isPingableByTcp(host, port) || (
        // fallback to URL#isConnectable(timeout)
        Try(uri.toURL) match {
          case Success(url) =>
            // Goes through UrlOps, which runs the HTTP checks before reachability.
            url.isConnectable
          case Failure(ex)  =>
            log.debug(s"Failed to convert URI '${uri}' to URL: ${ex.getMessage}")
            false // missing scheme cause conversion failure
        }
        )
    }
  }

  implicit class UrlOps(private val url: URL) extends IsReachableLike with IsConnectableLike {
    override protected def unapplyAddress: NetAddress = NetAddress.fromUrl(url)

    override def isConnectable(implicit timeout: Timeout): Boolean = {
      // GET is tried only if HEAD fails. Only exactly 200 counts, so any other status is a
      // failure.
      if (isHttpConnectableByHead || isHttpConnectableByGet) {
        log.info(s"URL connectable: ${url}")
        true
      } else if (isReachable) {
        log.warn(s"URL reachable but not connectable: ${url}")
        false
      } else {
        log.warn(s"URL unreachable: ${url}")
        false
      }
    }

    /**
     * Establish an HTTP connection to target URL with HEAD method.
     *
     * @note HTTP return code should be 200, or return false
     */
    def isHttpConnectableByHead(implicit timeout: Timeout): Boolean =
      isHttpConnectable("HEAD")

    /**
     * Establish an HTTP connection to target URL with GET method.
     *
     * @note HTTP return code should be 200, or return false
     */
    def isHttpConnectableByGet(implicit timeout: Timeout): Boolean =
      isHttpConnectable("GET")

    def isHttpConnectable(requestMethod: String)(implicit timeout: Timeout): Boolean =
      Try {
        // A non-HTTP URL fails the cast inside the Try, so it returns false.
        url.openConnection()
          .asInstanceOf[HttpURLConnection]
          .tap(_.setRequestMethod(requestMethod))
          .tap(_.setConnectTimeout(timeout.toMillisInt))
          .tap(_.setReadTimeout(timeout.toMillisInt))
          .getResponseCode
      }.filter(_ == HttpUtils.HttpStatusSuccess)
        .isSuccess
  }

  sealed trait IsConnectableLike {
    def isConnectable(implicit timeout: Timeout): Boolean

    /** Continuously testing while timeout for each attempt. This method COULD BLOCK current thread. */
    final def isConnectableWithRetries(implicit timeout: Timeout,
                                       delay: DelayLike = FixedDelay.Zero,
                                       attemptQuota: FiniteAttempt = defaultAttemptQuota): Boolean =
      RetryUtils.checkWithRetries(isConnectable(_))
  }

  private val defaultAttemptQuota: FiniteAttempt = FiniteAttempt(3)
}
