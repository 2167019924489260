/*
 * Defines the contract for writers that flush batches of Flink rows for one shard, plus a settings
 * record built from the connector's combined connection and sink configuration.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.table.RichBatch
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import org.apache.flink.api.common.state.State
import org.apache.flink.table.data.RowData

import scala.concurrent.duration.Duration

/**
 * Flushes batches of rows of one shard; the sink mode tells which row kinds it takes.
 */
trait ClickHouseBatchWriter[A <: RowData, B <: State] extends AutoCloseable {
  val sinkMode: SinkMode

  /**
   * isRetryable is chosen by the caller on each call, so the same writer may be asked to retry a
   * failed flush or not.
   */
  def flushRows(richBatch: RichBatch[A], isRetryable: Boolean): Unit

  /**
   * Does nothing by default, so writers that hold no resources need not override it.
   */
  override def close(): Unit = {}
}

object ClickHouseBatchWriter extends Serializable {
  /**
   * 60 * 60 = 3600.
   */
  private final val DefaultMaxPartitionsAllowed = 60 * 60

  /**
   * The settings a shard writer needs. Serializable, because every [[RichBatch]] carries it.
   */
  final case class Config(database: String,
                          table: String,
                          partitionKey: Option[String],
                          partitionExpression: Option[String],
                          flushInterval: Duration,
                          flushBatchSize: Int,
                          flushQueueCapacity: Int,
                          flushMaxRetries: Int,
                          maxRetryBackoff: Duration,
                          logRecordsIn: Boolean,
                          maxPartitionsPerBatch: Int = DefaultMaxPartitionsAllowed) {
    /**
     * True when a partition key, a partition expression or both are set; it is false only when
     * both are None.
     */
    def partitionEnabled: Boolean = partitionKey.isDefined || partitionExpression.isDefined
  }

  object Config extends Serializable {
    /**
     * The JDBC retry backoff fills maxRetryBackoff, and maxPartitionsPerBatch is not passed, so it
     * stays at 3600.
     */
    def by(config: ClickHouseConfigLike with ClickHouseSinkConfigLike): Config = Config(
      config.database,
      config.tableName,
      config.partitionKey,
      config.partitionExpression,
      config.flushInterval,
      config.flushBatchSize,
      config.flushQueueCapacity,
      config.flushMaxRetries,
      config.jdbcMaxRetryBackoff,
      config.logRecordsIn
    )
  }
}
