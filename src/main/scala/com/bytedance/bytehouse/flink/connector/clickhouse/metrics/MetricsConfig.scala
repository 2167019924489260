/*
 * Defines defaults, a configuration shape and Flink config options for how often metrics refresh,
 * which log level they are logged at, and whether they are logged while idle. The option
 * definitions take their defaults from the MetricsConfigDefaults object. MetricsConfigLike turns
 * the configured level name into a log4j Level the first time it is read.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.metrics

import com.bytedance.bytehouse.commons.LoggingUtils
import com.bytedance.bytehouse.flink.configuration.ConfigOptionUtils._
import org.apache.flink.configuration.ConfigOption
import org.apache.logging.log4j.Level

import scala.concurrent.duration._
import scala.language.postfixOps

trait MetricsConfigDefaults {
  /**
   * The default interval below reuses this value, so the default refresh is also five seconds.
   */
  final val MinMetricsUpdateInterval: FiniteDuration = 5 seconds
  final val DefaultMetricsUpdateInterval: FiniteDuration = MinMetricsUpdateInterval
  final val DefaultMetricsLogLevel: String = Level.INFO.name()
  final val DefaultLogMetricsWhenIdle = true
}

object MetricsConfigDefaults extends MetricsConfigDefaults {
}

trait MetricsConfigLike {
  val metricsUpdateInterval: Duration
  val metricsLogLevel: String
  val logMetricsWhenIdle: Boolean

  /**
   * Being lazy, this resolves the level name through LoggingUtils only on first access, after the
   * implementing class has set the abstract string.
   */
  lazy val typedMetricsLogLevel: Level = LoggingUtils.logLevelForName(metricsLogLevel)
}

trait MetricsConfigOptionsLike {
  val metricsUpdateInterval: ConfigOption[java.time.Duration] =
    durationOption(
      "metrics.update-interval",
      Some(MetricsConfigDefaults.DefaultMetricsUpdateInterval),
      Some("the periodic internal of refreshing metrics")
    )
  val metricsLogLevel: ConfigOption[String] = stringOption(
    "metrics.log-level",
    Some(MetricsConfigDefaults.DefaultMetricsLogLevel),
    Some("the log level for logging metrics")
  )
  val metricsLogWhenIdle: ConfigOption[java.lang.Boolean] = booleanOption(
    "metrics.log-when-idle",
    Some(true),
    Some("If disabled, you will not see flush metrics if there are no new incoming data. It is recommended to set this to false if the user want to reduce log pollution, especially in instances when the table is not writing most of the time.")
  )
}
