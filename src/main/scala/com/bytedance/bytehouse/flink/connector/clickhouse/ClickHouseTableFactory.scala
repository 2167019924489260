/*
 * Registers a Flink dynamic table factory under the identifier "clickhouse", which builds
 * ClickHouse table sources and sinks. It adds its own entries to the required and optional option
 * sets that the abstract parent declares. Both the source path and the sink path check the context
 * configuration against this factory's options and convert it to the internal form. They then copy
 * it with the factory identifier before constructing the table object.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import java.util

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigOptions._
import org.apache.flink.configuration.{ConfigOption, ReadableConfig}
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.sink.DynamicTableSink
import org.apache.flink.table.connector.source.DynamicTableSource
import org.apache.flink.table.factories.DynamicTableFactory
import com.bytedance.bytehouse.flink.table.factories.Implicits._

import scala.collection.JavaConverters._

class ClickHouseTableFactory extends AbstractClickHouseTableFactory(ClickHouseConfigOptions) {
  override val factoryIdentifier: String = "clickhouse"

  /**
   * Adds clusterName to the parent's required options, so every table using this factory must set
   * it.
   */
  override val requiredOptions: util.Set[ConfigOption[_]] = (super.requiredOptions.asScala ++ Set(
    clusterName
  )).asJava

  /**
   * The parent's optional options are kept, and these are merged in through Scala set union, so
   * duplicates collapse.
   */
  override val optionalOptions: util.Set[ConfigOption[_]] = (super.optionalOptions.asScala ++ Set(
    accessToken,
    shardDiscoveryKind,
    shardDiscoveryServiceHost,
    shardDiscoveryServicePort,
    addressMapping,
    apiGetConsulInfo,
    apiGetShardInfo,
    apiAccountId,
    apiUserId,
    authApi,
    gatewayHost,
    gatewayPort,
    username,
    password,
    scanHost,
    scanPort,
    scanOrderBy,
    shardingKey,
    shardingExpression,
    sinkMode,
    isUpsert,
    providedUpdateColumns,
    sinkDataValidationMode,
    metricsUpdateInterval,
    metricsLogLevel,
    metricsLogWhenIdle,
    collapsingSignColumnName,
    isCheckpointDrainBuffer,
    autoInferenceEnable,
    localTableSuffix,
    logRecordsIn,
    logRecordsOut,
    isPartialUpsertIgnoreNull
  )).asJava

  override def createDynamicTableSource(ctx: DynamicTableFactory.Context): DynamicTableSource = {
    val schema = ctx.schema
    val config = ctx.validatedConfigOf(this, configOptions).toInternal.copy(factoryIdentifier)
    new ClickHouseTableSource(schema, config)
  }

  override def createDynamicTableSink(ctx: DynamicTableFactory.Context): DynamicTableSink = {
    // Delegates to the protected overload, so sources and sinks share the same config conversion
    // once validation is done.
    createDynamicTableSink(ctx.schema, ctx.validatedConfigOf(this, configOptions))
  }

  /**
   * Works from an already validated ReadableConfig, so it can be called without a factory context.
   */
  override protected def createDynamicTableSink(schema: ResolvedSchema, config: ReadableConfig): DynamicTableSink = {
    val clickHouseConfig = config.toInternal.copy(factoryIdentifier)
    new ClickHouseTableSink(schema, clickHouseConfig)
  }

}

object ClickHouseTableFactory {
  /**
   * Holds the same string as factoryIdentifier, so code can name the connector without creating a
   * factory instance.
   */
  final val Identifier = "clickhouse"
}
