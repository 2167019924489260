/*
 * Creates and inspects Flink StreamExecutionEnvironments. createStreamExecutionEnvironment applies
 * an engine config's checkpointing, environment and operator-chaining settings. createBatchModeEnv
 * builds on it and forces batch mode with a given parallelism. An implicit extension reads the
 * configured runtime mode.
 */
package com.bytedance.bytehouse.flink.streaming

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.flink.configuration.FlinkEngineConfig
import org.apache.flink.api.common.RuntimeExecutionMode
import org.apache.flink.configuration.ExecutionOptions
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment

import scala.util.{Failure, Try}

object StreamingUtils {

  final implicit class StreamExecutionEnvOps(private val env: StreamExecutionEnvironment) extends AnyVal {
    def getRuntimeMode: RuntimeExecutionMode =
      env.getConfiguration.get(ExecutionOptions.RUNTIME_MODE)

    def isRuntimeModeBatch: Boolean = getRuntimeMode == RuntimeExecutionMode.BATCH
  }

  def createBatchModeEnv(config: FlinkEngineConfig = FlinkEngineConfig.empty, parallelism: Int = 1): StreamExecutionEnvironment =
    // Rethrows any creation failure inside a RuntimeException with this message; batch mode and
    // parallelism are set after the config is applied, so they override whatever it set.
    createStreamExecutionEnvironment(config)
      .getOrElseThrow(new RuntimeException("Failed to create StreamExecutionEnvironment", _))
      .tap { env =>
        env setRuntimeMode RuntimeExecutionMode.BATCH
        env.setParallelism(parallelism)
      }

  def createStreamExecutionEnvironment(config: FlinkEngineConfig = FlinkEngineConfig.empty): Try[StreamExecutionEnvironment] =
    // The outer catch turns anything that escapes Try, such as fatal errors Try does not capture,
    // into a Failure instead of letting it propagate.
    try {
      Try(
        StreamExecutionEnvironment.getExecutionEnvironment
          .tap(config.applyCheckpointingConfig(_))
          .tap(config.applyExecutionEnvironmentConfig(_))
          .tap(env => if (!config.isOperatorChained) env.disableOperatorChaining())
      )
    } catch {
      case ex: Throwable => Failure(new RuntimeException(ex))
    }

  /**
   * Gives false when the environment or its runtime mode cannot be obtained, rather than throwing.
   */
  def isBatchRuntime: Boolean =
    Try(StreamExecutionEnvironment.getExecutionEnvironment.isRuntimeModeBatch).getOrElse(false)
}
