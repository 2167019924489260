/*
 * Reads and writes JVM system properties through conversion functions, returning Options instead
 * of nulls, with comma-separated list helpers, plus OS checks and an SSL protocol probe.
 */
package com.bytedance.bytehouse.commons

import org.apache.commons.lang3.{SystemUtils => ACLSystemUtils}

object SystemUtils {

  def osName: String = sys.props("os.name")

  def isLinux: Boolean = ACLSystemUtils.IS_OS_LINUX

  def isMac: Boolean = ACLSystemUtils.IS_OS_MAC

  def isWindows: Boolean = ACLSystemUtils.IS_OS_WINDOWS

  /**
   * An unset key gives None, so f never sees null.
   */
  def getProperty[T](key: String)(f: String => T): Option[T] = Option(System.getProperty(key)).map(f)

  def getPropertyList(key: String, splitRegex: String = """\s*,\s*"""): Array[String] =
    // With the default regex, "a , b,c" splits into a, b and c; an unset key yields an empty
    // array.
    getProperty(key)(_.split(splitRegex)).getOrElse(Array.empty)

  /**
   * Gives the key's previous value, or None if it was unset.
   */
  def setProperty[T](key: String, value: T)(f: T => String): Option[String] = Option(System.setProperty(key, f(value)))

  def setPropertyList(key: String, values: TraversableOnce[String], sep: String = ", "): Option[String] =
    setProperty(key, values)(_.mkString(sep))

  /**
   * Gets the protocols supported for SSL connections by a socket of the default SSL socket factory.
   */
  def getSupportedSslProtocols: Array[String] = {
    import javax.net.ssl._
    // The no-argument createSocket makes an unconnected socket, used only to ask which protocols
    // it supports.
    Using.resource(SSLSocketFactory.getDefault.createSocket()) {
      _.asInstanceOf[SSLSocket].getSupportedProtocols
    }
  }
}
