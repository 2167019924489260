/*
 * Renders a host and port as host:port, and wraps the address with a scheme to form a URL.
 */
package com.bytedance.bytehouse.commons.net

trait NetAddressLike {
  val host: String

  val port: Int

  lazy val isIpv6: Boolean = NetAddress.isValidIpv6(host)

  override def toString: String = {
    // Hosts that NetAddress.isValidIpv6 accepts get brackets, which keeps the port colon distinct,
    // e.g. [::1]:80.
    val host0 = if (isIpv6) s"[$host]" else host
    s"$host0:$port"
  }

  final def schemedBy(scheme: String): SchemedNetAddress = SchemedNetAddress(scheme, this)

  def toUrl(scheme: String): String = schemedBy(scheme).toString
}
