/*
 * Defines ClickHouse query settings as typed constants. Each case class binds a setting name to a
 * caller-supplied Int or Long value. Each case object passes only a name to
 * ClickHouseSetting.BooleanSetting, so any value it carries comes from that class.
 */
package com.bytedance.bytehouse.clickhouse

object ClickHouseSettings {
  /**
   * The string given to the parent is the setting key, and the constructor parameter overrides the
   * parent's value member.
   */
  final case class IndexGranularity(override val value: Int) extends ClickHouseSetting[Int]("index_granularity")
  final case class MaxExecutionTime(override val value: Long) extends ClickHouseSetting[Long]("max_execution_time")
  final case class ReceiveTimeout(override val value: Long) extends ClickHouseSetting[Long]("receive_timeout")
  final case class SendTimeout(override val value: Long) extends ClickHouseSetting[Long]("send_timeout")
  case object EnableLocalExecution extends ClickHouseSetting.BooleanSetting("enable_local_execution")
  case object UseSyncPipelineExecutor extends ClickHouseSetting.BooleanSetting("use_sync_pipeline_executor")
  case object LogQueries extends ClickHouseSetting.BooleanSetting("log_queries")

  // 执行优化 (Query related optimization)
  case object UseUniqueIndexFilter extends ClickHouseSetting.BooleanSetting("use_unique_index_filter")
  case object CompileExpressions extends ClickHouseSetting.BooleanSetting("compile_expressions")
  /**
   * MaxThreads is the only setting in this group that takes a value instead of being boolean.
   */
  final case class MaxThreads(override val value: Int) extends ClickHouseSetting[Int]("max_threads")
  case object EnableOptimizer extends ClickHouseSetting.BooleanSetting("enable_optimizer")
  case object EnableSkipIndexCache extends ClickHouseSetting.BooleanSetting("enable_skip_index_cache")
  case object EnableSkipIndex extends ClickHouseSetting.BooleanSetting("enable_skip_index")
}
