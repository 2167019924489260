package com.bytedance.bytehouse.jdk

/** JDK-related constants
 */
object JdkConstants {

  /** The name of the JVM property key `jdk.tls.client.protocols`
   */
  final lazy val SslProtocolsPropertyKey = "jdk.tls.client.protocols"

}
