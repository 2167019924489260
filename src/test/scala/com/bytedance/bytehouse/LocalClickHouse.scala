package com.bytedance.bytehouse

import java.sql.Connection
import java.util.{Properties, UUID}

import org.junit.jupiter.api.Assumptions

import scala.util.{Try, Using}

/**
 * The local ClickHouse servers of stubs/clickhouse/ (started by .ci/run, or by hand as the README says).
 * Their address comes from settings: system properties `clickhouse.host`, `clickhouse.port`,
 * `clickhouse.port2` or the environment variables `CLICKHOUSE_HOST`, `CLICKHOUSE_PORT`, `CLICKHOUSE_PORT2`.
 */
object LocalClickHouse {

  private def setting(property: String, env: String, default: String): String =
    sys.props.get(property).orElse(sys.env.get(env)).getOrElse(default)

  val host: String = setting("clickhouse.host", "CLICKHOUSE_HOST", "localhost")

  /** HTTP port of the first instance (shard 1 of cluster `two_shards`). */
  val port: Int = setting("clickhouse.port", "CLICKHOUSE_PORT", "8123").toInt

  /** HTTP port of the second instance (shard 2 of cluster `two_shards`). */
  val port2: Int = setting("clickhouse.port2", "CLICKHOUSE_PORT2", "8124").toInt

  private lazy val reachable: Boolean =
    Try(Using.resource(new java.net.Socket(host, port))(_ => true)).getOrElse(false)

  /**
   * Skips the calling test where the server cannot be installed (it is amd64 only); elsewhere the
   * server must be running.
   */
  def assumeServer(): Unit = {
    val amd64 = Set("amd64", "x86_64").contains(sys.props("os.arch"))
    Assumptions.assumeTrue(amd64 || reachable, s"no ClickHouse server on ${sys.props("os.arch")}")
    if (!reachable) throw new IllegalStateException(
      s"ClickHouse is not reachable at $host:$port: start it with stubs/clickhouse/start.sh (see README)")
  }

  def jdbcUrl(database: String = "default", port: Int = port): String =
    s"jdbc:clickhouse://$host:$port/$database"

  def connect(database: String = "default", port: Int = port): Connection = {
    val props = new Properties()
    props.setProperty("compress", "false")
    props.setProperty("session_id", UUID.randomUUID().toString)
    // the driver the connector uses; DriverManager would pick the jar's newer driver, which refuses 18.16
    new ru.yandex.clickhouse.ClickHouseDriver().connect(jdbcUrl(database, port), props)
  }

  /** Runs each statement on the given instance. */
  def execute(statements: String*)(implicit port: Int = port): Unit =
    Using.resource(connect(port = port)) { c =>
      Using.resource(c.createStatement())(s => statements.foreach(s.execute))
    }

  /** Rows of a query, each column as a string. */
  def query(sql: String, port: Int = port): Seq[Seq[String]] =
    Using.resource(connect(port = port)) { c =>
      Using.resource(c.createStatement().executeQuery(sql)) { rs =>
        val n = rs.getMetaData.getColumnCount
        Iterator.continually(rs).takeWhile(_.next()).map(r => (1 to n).map(r.getString)).toVector
      }
    }
}
