/*
 * Declares CNCH settings as typed values, each tied to the key string passed to its parent. Flags
 * with no argument are case objects extending BooleanSetting, so each is one shared instance.
 * Settings that carry a value are final case classes whose value field overrides the parent's and
 * is typed Int, Long or String. Callers use the objects or build the classes and pass them to code
 * that takes ClickHouseSetting values.
 */
package com.bytedance.bytehouse.cnch

import com.bytedance.bytehouse.clickhouse.ClickHouseSetting
import com.bytedance.bytehouse.clickhouse.ClickHouseSetting._

object CnchSettings {
  /**
   * Only the string sets the key: renaming an object leaves "enable_direct_insert" unchanged,
   * while editing the string changes the key.
   */
  case object WorkerDirectInsert extends BooleanSetting("enable_direct_insert")
  case object InteractiveTransaction extends BooleanSetting("enable_interactive_transaction")
  case object BuildAbIndex extends BooleanSetting("enable_build_ab_index")
  case object AdditionalBackgroundTask extends BooleanSetting("enable_addition_bg_task")
  /**
   * The Int is not checked here, so zero or negative counts pass through as given.
   */
  final case class MaxAdditionalBackgroundTask(override val value: Int) extends ClickHouseSetting[Int]("max_addition_bg_task_num")

  case object PreloadChecksumsAndPrimaryIndexCache extends BooleanSetting("preload_checksums_and_primary_index_cache")
  final case class MaxThreadsForCnchDump(override val value: Int) extends ClickHouseSetting[Int]("max_threads_for_cnch_dump")
  final case class MaxPartitionsPerInsertBlock(override val value: Int) extends ClickHouseSetting[Int]("max_partitions_per_insert_block")
  case object EnableStagingAreaForWrite extends BooleanSetting("enable_staging_area_for_write")

  /**
   * Any string is accepted, including an empty one; nothing in this object validates it.
   */
  final case class InsertionLabel(override val value: String) extends StringSetting("insertion_label")

  final case class VirtualWarehouse(override val value: String) extends StringSetting("virtual_warehouse")

  case object EnableUniquePartialUpdate extends BooleanSetting("enable_unique_partial_update")

  final case class ExchangeSourcePipelineThreads(override val value: Int) extends ClickHouseSetting[Int]("exchange_source_pipeline_threads")

  case object EnablePlanCache extends BooleanSetting("enable_plan_cache")

  case object QueryWorkerFaultTolerance extends BooleanSetting("query_worker_fault_tolerance")

  case object SendCacheableTableDefinitions extends BooleanSetting("send_cacheable_table_definitions")

  final case class LogQueriesMinType(override val value: String) extends StringSetting("log_queries_min_type")

  /**
   * Long rather than Int, so a value such as 3000000000 fits; as an Int it would overflow.
   */
  final case class LogQueriesMinQueryDurationMs(override val value: Long) extends ClickHouseSetting[Long]("log_queries_min_query_duration_ms")

  case object OptimizeSkipUnusedShards extends BooleanSetting("optimize_skip_unused_shards")

  case object EnablePruneSourcePlanSegment extends BooleanSetting("enable_prune_source_plan_segment")

  case object UseSyncPipelineExecutor extends BooleanSetting("use_sync_pipeline_executor")

  case object EnableTableScanBuildPipelineOptimization extends BooleanSetting("enable_table_scan_build_pipeline_optimization")

  final case class S3Region(override val value: String) extends StringSetting("s3_region")

  final case class S3AkId(override val value: String) extends StringSetting("s3_ak_id")

  final case class S3AkSecret(override val value: String) extends StringSetting("s3_ak_secret")

  final case class S3Endpoint(override val value: String) extends StringSetting("s3_endpoint")

  case object S3UseVirtualHostedStyle extends BooleanSetting("s3_use_virtual_hosted_style")

  final case class SplitFileSizeInMb(override val value: Int) extends ClickHouseSetting[Int]("split_file_size_in_mb")

  /**
   * The dialect is carried as a free string; no set of allowed values is enforced here.
   */
  final case class DialectType(override val value: String) extends StringSetting("dialect_type")

  case object EnablePointLookupProfile extends BooleanSetting("enable_point_lookup_profile")
}
