/*
 * Declares the JDBC connection settings for the Flink connector: fixed defaults, the Scala-typed
 * values a configuration exposes, and the Flink ConfigOption keys that carry them.
 * JdbcConfigOptionsLike builds its options from the constants in JdbcConfigDefaults, while
 * JdbcConfigLike describes the matching values and turns the log-level name into a log4j Level on
 * first access.
 */
package com.bytedance.bytehouse.flink.connector.jdbc

import org.apache.logging.log4j.Level

import com.bytedance.bytehouse.commons.LoggingUtils
import com.bytedance.bytehouse.flink.configuration.ConfigOptionsLike
import com.bytedance.bytehouse.flink.configuration.ConfigOptionUtils.{durationOption, stringOption}
import com.bytedance.bytehouse.flink.table.jdbc.UserDefinedDml
import org.apache.flink.configuration.ConfigOption

import scala.concurrent.duration._

trait JdbcConfigDefaults {

  final val DefaultJdbcQueryTimeout: FiniteDuration = 1.minute
  /**
   * Kept as a name string because the matching option is a string option; INFO yields "INFO".
   */
  final val DefaultJdbcLogLevel: String = Level.INFO.name()
  final val DefaultJdbcMaxRetryBackoff: FiniteDuration = 32.seconds

}

/**
 * Companion instance, so JdbcConfigOptionsLike can import the defaults without mixing in the
 * trait.
 */
object JdbcConfigDefaults extends JdbcConfigDefaults

trait JdbcConfigLike {
  val username: Option[String]
  val password: Option[String]
  /**
   * Has a concrete default, so implementers may leave it out.
   */
  val userDefinedDml: Option[UserDefinedDml] = Option.empty
  /**
   * A Scala Duration, while the matching option holds a java.time.Duration.
   */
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

trait JdbcConfigOptionsLike extends ConfigOptionsLike {
  import JdbcConfigDefaults._

  /**
   * No default is given, unlike the timeout, backoff and log-level options.
   */
  val username: ConfigOption[String] = stringOption("username", None, Some("the user name of the JDBC connections"))

  val password: ConfigOption[String] = stringOption("password", None, Some("the password of the JDBC connections"))

  val jdbcQueryTimeout: ConfigOption[java.time.Duration] = durationOption(
    "jdbc.query-timeout",
    Some(DefaultJdbcQueryTimeout),
    Some("the timeout of a JDBC query")
  )

  val jdbcMaxRetryBackoff: ConfigOption[java.time.Duration] = durationOption(
    "jdbc.max-retry-backoff",
    Some(DefaultJdbcMaxRetryBackoff),
    Some("the maximum backoff between retries of a JDBC operation")
  )

  val jdbcCustomSettings: ConfigOption[String] = stringOption(
    "jdbc.custom-settings",
    None,
    Some("the comma-separated settings applied to the session of each JDBC connection, e.g. a=1,b='x'")
  )

  /**
   * Any string is accepted here; it only becomes a Level through typedJdbcLogLevel.
   */
  val jdbcLogLevel: ConfigOption[String] = stringOption(
    "jdbc.log-level",
    Some(DefaultJdbcLogLevel),
    Some("the log level for logging JDBC operations")
  )
}
