/*
 * Pairs an address with a scheme and an optional proxy; printing shows the proxy first, with the
 * real target in parentheses.
 */
package com.bytedance.bytehouse.commons.net

final case class SchemedNetAddress(scheme: String,
                                   address: NetAddressLike,
                                   proxy: Option[NetAddressLike] = None) {
  /**
   * Keeps the same scheme for the proxy and clears its own proxy, so the result is a direct
   * address.
   */
  def schemedProxy: Option[SchemedNetAddress] = proxy.map(p => copy(address = p, proxy = None))

  override def toString: String = proxy match {
    case Some(proxyAddress) => s"$scheme://$proxyAddress (-> $address)"
    case None => s"$scheme://$address"
  }
}
