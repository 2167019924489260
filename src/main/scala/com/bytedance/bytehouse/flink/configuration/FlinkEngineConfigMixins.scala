/*
 * Copies settings from the mixed-in config traits onto Flink table and streaming environments,
 * logging each key and value as it goes. Execution settings go either straight into a
 * TableEnvironment's own configuration or into a new Configuration that a
 * StreamExecutionEnvironment then applies through configure. Checkpoint settings are built into
 * one Configuration from the whole map and handed to the environment's checkpoint config.
 */
package com.bytedance.bytehouse.flink.configuration

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.Properties.PropertiesType
import com.bytedance.bytehouse.configuration.EngineConfigMixins.{CheckpointingConfigMixin, ExecutionEnvironmentConfigMixin}
import org.apache.flink.configuration.Configuration
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment
import org.apache.flink.table.api.TableEnvironment
import org.apache.logging.log4j.LogManager

object FlinkEngineConfigMixins {
  @transient private lazy val log = LogManager.getLogger(this.getClass)

  trait FlinkExecutionEnvironmentConfigMixin extends ExecutionEnvironmentConfigMixin {

    /**
     * The prefix is removed wherever it appears in a key, not only at the start, so
     * "x.flink.internal.y" becomes "x.y".
     */
    lazy val FLINK_INTERNAL_PARAMETERS_PREFIX = "flink.internal."

    def applyExecutionEnvironmentConfig(tEnv: TableEnvironment): Unit = {
      // Writes into the environment's existing configuration, so no separate configure call is
      // needed here.
      setProperties(tEnv.getConfig.getConfiguration)
    }

    def applyExecutionEnvironmentConfig(sEnv: StreamExecutionEnvironment): Unit = {
      // The new Configuration is filled first and then passed to configure.
      new Configuration().tap(setProperties) |> sEnv.configure
    }

    def applyExecutionEnvironmentConfig(sEnv: StreamExecutionEnvironment, flinkConfig: PropertiesType): Unit = {
      val conf = new Configuration()
      flinkConfig.foreach {
        // Only String keys match here. Any other key type throws a MatchError.
        case (k: String, v: Any) =>
          log.info(s"[Flink Internal Execution Environment Config] $k: $v")
          conf.setString(
            k.replace(FLINK_INTERNAL_PARAMETERS_PREFIX, ""),
            v.toString
          )
      }
      sEnv.configure(conf)
    }

    private def setProperties(config: Configuration): Unit = {
      adaptedExecEnvProps.foreach {
        // Both key and value must be Strings, or a MatchError is thrown.
        case (k: String, v: String) =>
          log.info(s"[Flink Execution Environment Config] $k: $v")
          config.setString(k, v)
      }
    }
  }

  trait FlinkCheckpointingConfigMixin extends CheckpointingConfigMixin {

    def applyCheckpointingConfig(sEnv: StreamExecutionEnvironment): Unit = {
      import scala.collection.JavaConverters.mapAsJavaMapConverter

      // This loop only logs the entries; they are applied by the step below.
      adaptedCheckpointProps.foreach {
        case (k: String, v: String) =>
          log.info(s"[Flink Checkpointing Config] $k: $v")
      }

      // Properties are applied together through one Configuration built from the whole map.
      Configuration.fromMap(
        adaptedCheckpointProps.asJava
      ) |> sEnv.getCheckpointConfig.configure
    }
  }
}
