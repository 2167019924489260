/*
 * Mixins for config traits that each declare raw properties and a name adapter, then expose a
 * lazily computed map with names adapted and values turned into strings.
 */
package com.bytedance.bytehouse.configuration

import com.bytedance.bytehouse.commons.Properties._

object EngineConfigMixins {

  private def adapt(props: PropertiesType,
                    propNameAdapter: PropertyNameAdapterType,
                    subject: String): Map[String, String] = {
    // The subject labels any rename warnings, and each value is stringified with toString.
    props.propNamesAdaptedBy(propNameAdapter, warningSubject = Some(subject)).map { case (k, v) => k -> v.toString }
  }

  trait ExecutionEnvironmentConfigMixin {
    val execEnvProps: PropertiesType
    protected val execEnvPropNameAdapter: PropertyNameAdapterType
    /**
     * Lazy, so the abstract vals are set before adaptation reads them.
     */
    lazy final val adaptedExecEnvProps: Map[String, String] =
      adapt(execEnvProps, execEnvPropNameAdapter, "Execution Environment")
  }

  trait CheckpointingConfigMixin {
    val checkpointProps: PropertiesType
    protected val checkpointPropNameAdapter: PropertyNameAdapterType
    lazy final val adaptedCheckpointProps: Map[String, String] =
      adapt(checkpointProps, checkpointPropNameAdapter, "Checkpointing")
  }

}
