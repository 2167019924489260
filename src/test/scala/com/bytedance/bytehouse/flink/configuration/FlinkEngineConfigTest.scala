/*
 * Parses a JSON engine config into FlinkEngineConfig and checks that the environment builders
 * carry its settings over. The one parsed config feeds a table environment (default parallelism,
 * synchronous DML) and a streaming environment (checkpoint interval, mode, concurrency, chaining).
 * It also feeds a batch-mode environment whose parallelism comes from the call instead.
 */
package com.bytedance.bytehouse.flink.configuration

import com.bytedance.bytehouse.commons.JsonUtils.Implicits.Unmarshallable
import com.bytedance.bytehouse.flink.streaming.StreamingUtils
import com.bytedance.bytehouse.flink.streaming.StreamingUtils.StreamExecutionEnvOps
import com.bytedance.bytehouse.flink.table.TableUtils
import org.apache.flink.streaming.api.CheckpointingMode
import org.apache.flink.table.api.config.{ExecutionConfigOptions, TableConfigOptions}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FlinkEngineConfigTest {

  @Test
  def jsonConfigBuildsEnvironments(): Unit = {
    // The "unknown" key shows that an unrecognised field does not make parsing fail; .get turns a
    // failed parse into a failed test.
    val config = """{
      |  "executionEnvironment": {"parallelism": 3, "syncDml": true, "unknown": 1},
      |  "checkpointing": {"interval": "1 min", "mode": "AT_LEAST_ONCE", "maxConcurrent": 2},
      |  "isOperatorChained": false
      |}""".stripMargin.unmarshalledAs[FlinkEngineConfig].get
    assertFalse(config.isOperatorChained)

    val tEnv = TableUtils.createTemporaryTableEnvironment(config).get
    assertEquals(3, tEnv.getConfig.get(ExecutionConfigOptions.TABLE_EXEC_RESOURCE_DEFAULT_PARALLELISM))
    assertTrue(tEnv.getConfig.get(TableConfigOptions.TABLE_DML_SYNC))

    val env = StreamingUtils.createStreamExecutionEnvironment(config).get
    // The duration string "1 min" becomes 60000 ms.
    assertEquals(60000L, env.getCheckpointConfig.getCheckpointInterval)
    assertEquals(CheckpointingMode.AT_LEAST_ONCE, env.getCheckpointConfig.getCheckpointingMode)
    assertEquals(2, env.getCheckpointConfig.getMaxConcurrentCheckpoints)
    assertFalse(env.isRuntimeModeBatch)
    assertFalse(env.isChainingEnabled)

    // The parallelism argument of 4 wins over the config's 3, and the runtime mode switches to
    // batch.
    val batchEnv = StreamingUtils.createBatchModeEnv(config, parallelism = 4)
    assertTrue(batchEnv.isRuntimeModeBatch)
    assertEquals(4, batchEnv.getParallelism)
  }
}
