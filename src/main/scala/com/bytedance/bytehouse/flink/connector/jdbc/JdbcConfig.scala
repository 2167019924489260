package com.bytedance.bytehouse.flink.connector.jdbc

import org.apache.logging.log4j.Level

import com.bytedance.bytehouse.commons.LoggingUtils
import com.bytedance.bytehouse.flink.table.jdbc.UserDefinedDml

import scala.concurrent.duration._

trait JdbcConfigDefaults {

  final val DefaultJdbcQueryTimeout: FiniteDuration = 1.minute
  final val DefaultJdbcLogLevel: String = Level.INFO.name()
  final val DefaultJdbcMaxRetryBackoff: FiniteDuration = 32.seconds

}

object JdbcConfigDefaults extends JdbcConfigDefaults

trait JdbcConfigLike {
  val username: Option[String]
  val password: Option[String]
  /**
   * Has a concrete default, so implementers may leave it out.
   */
  val userDefinedDml: Option[UserDefinedDml] = Option.empty
  val jdbcQueryTimeout: Duration
  val jdbcMaxRetryBackoff: Duration
  val jdbcCustomSettings: Option[String]
  val jdbcLogLevel: String
  /**
   * Lazy, so jdbcLogLevel is read only after the implementing class has set it. A strict val here
   * would see null during trait initialization.
   */
  lazy val typedJdbcLogLevel: Level = LoggingUtils.logLevelForName(jdbcLogLevel)
}
