/*
 * Parses host-and-port strings into NetAddress values and offers regexes for IPv4, IPv6 and
 * hostnames. fromString tries its patterns in order: a URL first, then bracketed IPv6, with a
 * final hostname form that also catches malformed IPv4. Each pattern must match the whole string,
 * and any unmatched input throws IllegalArgumentException.
 */
package com.bytedance.bytehouse.commons.net

import java.net.{URI, URL}

import scala.util.matching.Regex

final case class NetAddress(host: String,
                            port: Int)
  extends NetAddressLike

object NetAddress {
  final lazy val UrlPattern = "((?i)(?:https?|ftp)://\\S+)".r
  final lazy val HostnamePattern = "([a-zA-Z0-9.-]+)".r
  final lazy val HostnameWithPortPattern = s"${HostnamePattern.regex}:(\\d+)".r
  final lazy val Ipv4LikePattern = ipv4Pattern("\\d+")
  /**
   * Each octet is 0 to 255 with no leading zero: "256" and "01" fail, while "0" and "199" pass.
   */
  final lazy val Ipv4Pattern = ipv4Pattern("(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)")
  final lazy val Ipv4WithPortPattern = s"${Ipv4Pattern.regex}:(\\d+)".r

  private def ipv4Pattern(segmentRegex: String): Regex = {
    s"($segmentRegex(?:\\.$segmentRegex){3})".r
  }

  final lazy val Ipv6Pattern: Regex = {
    val v6Field = "[0-9A-Fa-f]{1,4}"
    // "::{v4Address}" is also supported, i.e. "::127.0.0.1"
    val v4Address = Ipv4Pattern.regex.replaceFirst("\\(", "(?:")
    // The newlines are stripped, which joins the alternatives into one regex. A zone suffix such
    // as "%eth0" is accepted but left outside the captured host.
    s"""(
       |(?:(?:$v6Field:){7}(?:$v6Field|:))|
       |(?:(?:$v6Field:){6}(?::$v6Field|$v4Address|:))|
       |(?:(?:$v6Field:){5}(?:(?:(?::$v6Field){1,2})|:$v4Address|:))|
       |(?:(?:$v6Field:){4}(?:(?:(?::$v6Field){1,3})|(?:(?::$v6Field)?:$v4Address)|:))|
       |(?:(?:$v6Field:){3}(?:(?:(?::$v6Field){1,4})|(?:(?::$v6Field){0,2}:$v4Address)|:))|
       |(?:(?:$v6Field:){2}(?:(?:(?::$v6Field){1,5})|(?:(?::$v6Field){0,3}:$v4Address)|:))|
       |(?:(?:$v6Field:){1}(?:(?:(?::$v6Field){1,6})|(?:(?::$v6Field){0,4}:$v4Address)|:))|
       |(?::(?:(?:(?::$v6Field){1,7})|(?:(?::$v6Field){0,5}:$v4Address)|:))
       |)(?:%.+)?
       |""".stripMargin.replaceAll("\\n", "").r
  }
  /**
   * For "[::1]:8080" this yields host "::1" and port "8080".
   */
  final val Ipv6WithPortPattern: Regex = s"\\[${Ipv6Pattern.regex}\\]:(\\d+)".r

  /**
   * The port patterns admit only digits, but a port too large for an Int still makes toInt throw
   * NumberFormatException.
   */
  def apply(host: String,
            port: String): NetAddress = new NetAddress(host, port.toInt)

  /**
   * A URI without an explicit port yields -1 here.
   */
  def fromUri(uri: URI): NetAddress = NetAddress(uri.getHost, uri.getPort)

  def fromUrl(url: URL): NetAddress = NetAddress(url.getHost, url.getPort)

  def fromString: String => NetAddress = {
    case UrlPattern(url) => NetAddress.fromUrl(new URL(url))
    case Ipv4WithPortPattern(host, port) => NetAddress(host, port)
    case Ipv6WithPortPattern(host, port) => NetAddress(host, port)
    case HostnameWithPortPattern(host, port) => host match {
      case Ipv4LikePattern(ipv4Like) => ipv4Like match {
        case Ipv4Pattern(ipv4) => apply(ipv4, port)
        case _ =>
          throw new IllegalArgumentException(s"Invalid IPv4 address: $ipv4Like")
      }
      case _ => apply(host, port)
    }
    case s =>
      throw new IllegalArgumentException(s"Invalid net address string: $s")
  }

  /**
   * The whole input must match, without brackets or a port; a zone suffix is allowed.
   */
  def isValidIpv6(x: CharSequence): Boolean = Ipv6Pattern.pattern.matcher(x).matches()
}
