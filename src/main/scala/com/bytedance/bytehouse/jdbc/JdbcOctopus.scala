/*
 * Builds one JDBC connection per shard address and turns each into a worker value of type A for
 * the OctopusLike base. generateArmMuscles reads the shard addresses, wraps each in a
 * LazyConnection whose factory is createJdbcConnection, and stores the new vector in the atomic
 * connections cell. It then maps every stored connection through the subclass's muscleOf.
 * createJdbcConnection builds the JDBC URL and logs the properties and SSL protocols. It then
 * retries driver connects and applies any custom_settings as SET statements. close closes each
 * stored connection before delegating to the base close.
 */
package com.bytedance.bytehouse.jdbc

import java.sql.DriverManager

import com.bytedance.bytehouse.ByteHouseConstants
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.Properties.PropertiesTypeOps
import com.bytedance.bytehouse.commons.RetryUtils.{AttemptQuota, FixedDelay}
import com.bytedance.bytehouse.commons.atomic.Atomic
import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.commons.{OctopusLike, Properties, RegexUtils, RetryUtils, StringOps, Using}
import com.bytedance.bytehouse.jdbc.JdbcOctopus.{Config, defaultMaxAttemptRetryJdbcConnection, defaultRebornDelay, defaultRetryJdbcConnectionDelay}
import com.bytedance.bytehouse.jdk.JdkConstants
import org.apache.logging.log4j.{LogManager, Logger}

import scala.concurrent.duration.DurationInt
import scala.util.Try
import scala.reflect.ClassTag

abstract class JdbcOctopus[A <: AnyRef, +T <: java.sql.Driver](
  protected val getShardUrls: () => Seq[SchemedNetAddress],
  protected val jdbcConfig: Config
)(implicit driverClassTag: ClassTag[T]) extends OctopusLike[A] with JdbcAddressBuilder {

  /**
   * Canonical class name of T, used only for the loadability check and its error message.
   */
  @transient private lazy val driverName = implicitly[ClassTag[T]].runtimeClass.getCanonicalName

  @transient private lazy val log: Logger = LogManager.getLogger(this.getClass)

  /**
   * Replaced as a whole by each generateArmMuscles call, so close acts on the most recently built
   * set.
   */
  @transient private lazy val connections =
    Atomic(Vector.empty[LazyConnection])

  // Runs at construction, so an unloadable driver class makes the constructor throw
  // IllegalArgumentException before any connection is attempted.
  require(Try {
    DriverManager.getDrivers
    Class.forName(driverName)
  }.isSuccess, s"Failed to load JDBC driver: $driverName")

  override val jdbcLogLevel = jdbcConfig.jdbcLogLevel
  private val retryJdbcConnectionDelay: FixedDelay = defaultRetryJdbcConnectionDelay
  private val maxAttemptRetryJdbcConnection: AttemptQuota = defaultMaxAttemptRetryJdbcConnection
  override protected val opRetryDelay: FixedDelay = JdbcOctopus.defaultOpRetryDelay
  override protected val rebornDelay: FixedDelay = defaultRebornDelay

  final override protected def generateArmMuscles(): Vector[A] = {
    log.atLevel(jdbcLogLevel).log("(Re-)Establishing JDBC connections....")

    connections := getShardUrls().map { url =>
      new LazyConnection(url, { url =>
        createJdbcConnection(url)
      })
    }.toVector

    // Any failure from muscleOf is logged and rethrown unchanged, so the caller sees the original
    // exception.
    Try(connections().map(muscleOf)).recover { case ex: Throwable =>
      log.error(s"Failed to instantiate Connection/Statement object: ${ex.getMessage}")
      throw ex
    }.get
  }

  protected def muscleOf(conn: LazyConnection): A

  /**
   * Yields whatever jdbcAddressOf yields, with the connect step inside flatMap, so no connect is
   * attempted when the URL cannot be built.
   */
  private def createJdbcConnection(url: SchemedNetAddress) =
    this.jdbcAddressOf(url, jdbcConfig.database).flatMap { jdbcUrl =>
      log.atLevel(jdbcLogLevel).log(s"JDBC connection url = '$jdbcUrl'")
      val properties = jdbcProperties(url).tap(logJdbcProperties)
      logEnabledSslProtocols()
      // Waits a fixed 2 seconds between attempts, within the companion's 10-attempt quota, and the
      // delay is not reset after a success.
      RetryUtils.retry(retryJdbcConnectionDelay, maxAttemptRetryJdbcConnection, resetDelayOnSuccess = false) { () =>
        log.atLevel(jdbcLogLevel).log("Attempting to establish new JDBC connection...")
        // Each attempt creates a fresh driver instance through its no-argument constructor and
        // passes the properties with every value turned into a string.
        driverClassTag.runtimeClass.getDeclaredConstructor().newInstance().asInstanceOf[T].connect(jdbcUrl, properties.stringifyValues.asJava) tap { conn =>
          log.info(s"Successfully established JDBC connection '$jdbcUrl'")
          // The SETs run inside the attempt, so a failing SET closes the connection and throws out
          // of it like a failed connect.
          Try(jdbcConfig.properties.getString("custom_settings").foreach { settings =>
            Using.resource(conn.createStatement()) { stmt =>
              // Settings are split on the regex's matches, and any setting rejected by
              // isApplicableToSession is skipped rather than sent.
              settings
                .split(RegexUtils.matchCommaNotWithSingleQuote.regex)
                .filter(isApplicableToSession)
                .foreach { setting =>
                  val sql = s"SET $setting"
                  stmt.execute(sql)
                  log.info(s"Applied setting on connection session: $sql")
                }
            }
          }).recover { case ex: Throwable =>
            conn.close()
            throw ex
          }.get
        }
      }
    }

  private def logJdbcProperties(properties: Properties.PropertiesType): Unit =
    log.info {
      // Copying the config with the effective properties lets a subclass's desensitizedProperties
      // mask values before they reach the log; the base version returns them unchanged.
      val props = jdbcConfig.copyWith(properties).desensitizedProperties
      s"JDBC properties - " +
      (if (props.isEmpty) "<none>"
       else props.map { case (k, v) => s"${k.quoted}: $v" }.mkString(", "))
    }

  private def logEnabledSslProtocols(): Unit =
    log.atLevel(jdbcLogLevel).log {
      s"SSL protocols enabled: " +
      Option(System.getProperty(JdkConstants.SslProtocolsPropertyKey)).getOrElse("<none>")
    }

  /**
   * A setting is dropped if it contains CommonTableLocalType anywhere in its text; every other
   * setting is applied.
   */
  private def isApplicableToSession(setting: String): Boolean = {
    // Only common_table_type is checked for now

    ! setting.contains(ByteHouseConstants.CommonTableLocalType)
  }

  /**
   * Each close failure is logged and swallowed, so the remaining connections are still closed and
   * super.close always runs.
   */
  override def close(): Unit = {
    connections().foreach { conn =>
      try conn.close() catch { case ex: Throwable =>
        log.error("Failed to close JDBC Connection", ex)
      }
    }
    super.close()
  }
}

object JdbcOctopus {
  abstract class Config(val database: String,
                        val queryIdPrefix: Option[String],
                        val jdbcLogLevel: org.apache.logging.log4j.Level,
                        val properties: Properties.PropertiesType) extends Serializable {
    def desensitizedProperties: Properties.PropertiesType = properties
    /**
     * Lets logJdbcProperties desensitize properties other than the configured ones while keeping
     * the rest of this config.
     */
    def copyWith(newProps: Properties.PropertiesType): Config
  }

  object Config extends Serializable {
    final val SensitivePlaceholder = "####"
  }

  /**
   * Public, unlike the other defaults; the instance uses it as its op retry delay.
   */
  val defaultOpRetryDelay = FixedDelay(500.millis)
  private val defaultRebornDelay = FixedDelay(5.seconds)
  private val defaultRetryJdbcConnectionDelay = FixedDelay(2.second)
  private val defaultMaxAttemptRetryJdbcConnection = AttemptQuota(10)
}
