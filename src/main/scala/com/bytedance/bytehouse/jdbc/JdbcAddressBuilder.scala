package com.bytedance.bytehouse.jdbc

import com.bytedance.bytehouse.commons.Properties
import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import org.apache.logging.log4j.Level

import scala.util.Try

/**
 * Builds the driver URL and connection properties for a shard address.
 */
trait JdbcAddressBuilder {

  val jdbcLogLevel: Level

  protected val jdbcConfig: JdbcOctopus.Config

  /**
   * `jdbc:<scheme>://<host>:<port>/<database>`, through the proxy where the address has one.
   */
  def jdbcAddressOf(url: SchemedNetAddress, database: String): Try[String] =
    Try(s"jdbc:${url.schemedProxy.getOrElse(url)}/$database")

  def jdbcProperties(url: SchemedNetAddress): Properties.PropertiesType = jdbcConfig.properties
}
