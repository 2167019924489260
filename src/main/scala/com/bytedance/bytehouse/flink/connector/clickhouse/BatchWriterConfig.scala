package com.bytedance.bytehouse.flink.connector.clickhouse

import scala.concurrent.duration._
import scala.language.postfixOps

trait BatchWriterConfigDefaults {

  final val DefaultFlushInterval: FiniteDuration = 1 second
  final val MinFlushInterval: FiniteDuration = 200 milliseconds

  final val DefaultFlushBatchSize = 20000

  final val MinFlushBatchSize             = 100
  final val DefaultFlushQueueCapacity     = 1
  final val MinFlushQueueCapacity         = 1

  final val DefaultFlushMaxRetries       = 15
  final val DefaultFiniteFlushMaxRetries = 3

  final val DefaultIsCheckpointDrainBuffer = true

}

/**
 * Lets callers use the defaults without mixing in the trait.
 */
object BatchWriterConfigDefaults extends BatchWriterConfigDefaults

trait BatchWriterConfigLike {

  /**
   * Typed Duration, not FiniteDuration like the defaults, so an implementation may hold a
   * non-finite value.
   */
  val flushInterval: Duration

  val flushBatchSize: Int

  val flushQueueCapacity: Int

  val flushMaxRetries: Int

  val isCheckpointDrainBuffer: Boolean

}
