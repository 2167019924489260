/*
 * Holds a Flink job's engine settings, read from JSON, as two property bags (execution environment
 * and checkpointing) plus an operator-chaining flag. The companion pairs each supported short
 * setting name with a Flink config option and groups these pairs into two string maps. The class
 * hands those maps to its two mixins as name adapters. Settings are added by copying, so instances
 * are not modified in place.
 */
package com.bytedance.bytehouse.flink.configuration

import com.bytedance.bytehouse.commons.Properties.{PropertiesType, PropertiesTypeOps}
import com.bytedance.bytehouse.flink.sdk.FlinkMetaAdapter._
import com.bytedance.bytehouse.flink.configuration.FlinkEngineConfigMixins._
import org.apache.flink.streaming.api.environment.ExecutionCheckpointingOptions
import org.apache.flink.table.api.config.{ExecutionConfigOptions, TableConfigOptions}
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Every field has a default, so the no-argument form used by empty has empty property bags and
 * chaining switched on.
 */
final case class FlinkEngineConfig(
    @JsonProperty("executionEnvironment")
    override val execEnvProps: PropertiesType = PropertiesType.empty,
    @JsonProperty("checkpointing")
    override val checkpointProps: PropertiesType = PropertiesType.empty,
    @JsonProperty("isOperatorChained")
    isOperatorChained: Boolean = true
) extends FlinkExecutionEnvironmentConfigMixin
    with FlinkCheckpointingConfigMixin {
  import FlinkEngineConfig._

  /**
   * These vals read companion members while the instance is being built; this works even for the
   * instance built by empty because the adapter maps are lazy.
   */
  override protected val execEnvPropNameAdapter: Map[String, String] = FlinkExecEnvPropNameAdapter
  override protected val checkpointPropNameAdapter: Map[String, String] = FlinkCheckpointPropNameAdapter

  /**
   * Uses copy to change only the execution-environment bag, so the checkpoint bag and chaining
   * flag carry over and the receiver is left unchanged.
   */
  def addOptionalExecEnvProp[T](propName: String, valueOpt: Option[T]): FlinkEngineConfig =
    this.copy(execEnvProps = execEnvProps.addOptionalProp(propName, valueOpt))
}

object FlinkEngineConfig {
  /**
   * Built while the companion is still initialising, before the adapter maps below are declared. A
   * strict val there would still be null when this constructor reads it.
   */
  val empty: FlinkEngineConfig = FlinkEngineConfig()

  /**
   * Each mapping pairs the short key users write with its Flink option; the first three feed the
   * execution-environment adapter and the rest the checkpointing adapter.
   */
  lazy val parallelism = mapping("parallelism", ExecutionConfigOptions.TABLE_EXEC_RESOURCE_DEFAULT_PARALLELISM)

  lazy val enableSyncDml = mapping("syncDml", TableConfigOptions.TABLE_DML_SYNC)

  lazy val onNotNullConflict =
    mapping("onNotNullConflict", ExecutionConfigOptions.TABLE_EXEC_SINK_NOT_NULL_ENFORCER)

  lazy val checkpointMode =
    mapping("mode", ExecutionCheckpointingOptions.CHECKPOINTING_MODE)

  lazy val checkpointTimeout =
    mapping("timeout", ExecutionCheckpointingOptions.CHECKPOINTING_TIMEOUT)

  lazy val maxConcurrentCheckpoints =
    mapping("maxConcurrent", ExecutionCheckpointingOptions.MAX_CONCURRENT_CHECKPOINTS)

  lazy val minPauseBetweenCheckpoints =
    mapping("minPause", ExecutionCheckpointingOptions.MIN_PAUSE_BETWEEN_CHECKPOINTS)

  lazy val numberTolerableFailedCheckpoints =
    mapping("numberTolerableFailedCheckpoints", ExecutionCheckpointingOptions.TOLERABLE_FAILURE_NUMBER)

  lazy val externalizedCheckpoint =
    mapping("externalizedCheckpoint", ExecutionCheckpointingOptions.EXTERNALIZED_CHECKPOINT)

  lazy val checkpointInterval =
    mapping("interval", ExecutionCheckpointingOptions.CHECKPOINTING_INTERVAL)

  lazy val enableUnalignedCheckpoints =
    mapping("enableUnaligned", ExecutionCheckpointingOptions.ENABLE_UNALIGNED)

  lazy val alignedCheckpointTimeout =
    mapping("alignTimeout", ExecutionCheckpointingOptions.ALIGNED_CHECKPOINT_TIMEOUT)

  lazy val forceUnalignedCheckpoints =
    mapping("forceUnaligned", ExecutionCheckpointingOptions.FORCE_UNALIGNED)

  lazy val checkpointIdOfIgnoredInFlightData =
    mapping("checkpointIdOfIgnoredInFlightData", ExecutionCheckpointingOptions.CHECKPOINT_ID_OF_IGNORED_IN_FLIGHT_DATA)

  lazy val enableCheckpointsAfterTasksFinish =
    mapping("enableCheckpointsAfterTasksFinish", ExecutionCheckpointingOptions.ENABLE_CHECKPOINTS_AFTER_TASKS_FINISH)

  // -------------------------------- internal utils ---------------------------------------------
  @transient private lazy val FlinkExecEnvPropNameAdapter = {
    // If two mappings yield the same key, toMap keeps the last pair and silently drops the earlier
    // one.
    List(
      parallelism,
      enableSyncDml,
      onNotNullConflict
    ).map(_.fromExternalToInternal).toMap
  }

  @transient private lazy val FlinkCheckpointPropNameAdapter = {
    Seq(
      checkpointMode,
      checkpointTimeout,
      maxConcurrentCheckpoints,
      minPauseBetweenCheckpoints,
      numberTolerableFailedCheckpoints,
      externalizedCheckpoint,
      checkpointInterval,
      enableUnalignedCheckpoints,
      alignedCheckpointTimeout,
      forceUnalignedCheckpoints,
      checkpointIdOfIgnoredInFlightData,
      enableCheckpointsAfterTasksFinish
    ).map(_.fromExternalToInternal).toMap
  }
}
