/*
 * Defines the sink's flush and checkpoint settings in three parts: default and minimum values, a
 * trait for resolved settings, and Flink option declarations whose defaults come from those
 * values. The option keys live under sink.flush and sink.checkpoint.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.configuration.ConfigOptionUtils.{booleanOption, durationOption, intOption}
import org.apache.flink.configuration.ConfigOption

import scala.concurrent.duration._
import scala.language.postfixOps

/**
 * Final vals, so a type mixing this in cannot override a default.
 */
trait BatchWriterConfigDefaults {

  final val DefaultFlushInterval: FiniteDuration = 1 second
  final val MinFlushInterval: FiniteDuration = 200 milliseconds

  final val DefaultFlushBatchSize = 20000

  /**
   * Lower bounds for the batch size and queue capacity, kept beside their defaults.
   */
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

/**
 * Resolved settings, one member per option in BatchWriterConfigOptionsLike under the same name.
 */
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

/**
 * Shares member names with BatchWriterConfigLike but with ConfigOption types, so one class cannot
 * mix in both traits.
 */
trait BatchWriterConfigOptionsLike {
  import BatchWriterConfigDefaults._

  /**
   * The default is given as a Scala FiniteDuration of one second, while the option itself holds a
   * java.time.Duration.
   */
  val flushInterval: ConfigOption[java.time.Duration] = durationOption(
    "sink.flush.interval",
    Some(DefaultFlushInterval),
    Some("the maximum interval between two flushes of buffered records")
  )

  val flushBatchSize: ConfigOption[Integer] = intOption(
    "sink.flush.batch-size",
    Some(DefaultFlushBatchSize),
    Some("the maximum number of records flushed in one batch")
  )

  /**
   * With the default of 1, at most one batch per shard waits to be flushed.
   */
  val flushQueueCapacity: ConfigOption[Integer] = intOption(
    "sink.flush.queue-capacity",
    Some(DefaultFlushQueueCapacity),
    Some("the maximum number of batches waiting to be flushed per shard")
  )

  val flushMaxRetries: ConfigOption[Integer] = intOption(
    "sink.flush.max-retries",
    Some(DefaultFlushMaxRetries),
    Some("the maximum number of retries of a failed flush")
  )

  /**
   * Boxed java.lang.Boolean, like Integer above, since Java generic types such as ConfigOption
   * need object types.
   */
  val isCheckpointDrainBuffer: ConfigOption[java.lang.Boolean] = booleanOption(
    "sink.checkpoint.drain-buffer",
    Some(DefaultIsCheckpointDrainBuffer),
    Some("If enabled, a checkpoint waits until the buffered records are flushed; " +
      "otherwise the pending batches are kept in the checkpoint state.")
  )
}
