package com.bytedance.bytehouse.shard

import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import org.apache.logging.log4j.Level

import scala.util.{Failure, Success, Try}

/**
 * Factory of shard address retrieval strategies.
 */
trait ShardDiscoveryFactoryLike {
  /**
   * Transient and lazy, so the logger is left out of serialization and is re-created on first use
   * after deserialization.
   */
  @transient
  private lazy val log = org.apache.logging.log4j.LogManager.getLogger(this.getClass)

  /**
   * Log level of the shard retrieval process.
   *
   * If you don't want to show the shard retrieval messages, you may suppress them by specifying the log level to be [[Level.DEBUG]] or below.
   */
  val logLevel: Level

  /**
   * Shard retrieval strategy.
   */
  protected def strategy: ShardDiscoveryLike

  /**
   * Retrieve URLs of all available shards.
   */
  final def retrieveUrls(): Seq[SchemedNetAddress] = Try(strategy.lookUp()) match {
    case Success(urls) =>
      // An empty lookup counts as a failure, so callers always get at least one URL or an
      // exception.
      if (urls.nonEmpty) {
        log.atLevel(logLevel).log(s"Retrieved URL(s): ${urls.mkString(", ")}")
        urls
      } else {
        throw new RuntimeException("No URL of shard is found")
      }
    case Failure(ex) => throw new RuntimeException("Failed to retrieve URL of shard", ex)
  }
}
