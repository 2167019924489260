package com.bytedance.bytehouse.flink.streaming

import com.bytedance.bytehouse.flink.configuration.FlinkEngineConfig
import com.bytedance.bytehouse.flink.streaming.DataStreamTransportAppExecutable.Arguments
import org.apache.flink.streaming.api.datastream.{DataStream, DataStreamSource}
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment

/**
 * The executable body of a [[DataStreamTransportApp]]: its main parses the arguments, builds the
 * environment from their engine config, reads the source, transforms it, writes the sink and runs
 * the job.
 *
 * @tparam A The arguments type
 * @tparam S The element type of the source
 * @tparam T The element type of the sink
 */
abstract class DataStreamTransportAppExecutable[A <: Arguments, S, T] extends Serializable {

  protected def parseArguments(args: Array[String]): A

  protected def createSource(env: StreamExecutionEnvironment, args: A): DataStreamSource[S]

  protected def transform(sourceStream: DataStreamSource[S], args: A): DataStream[T]

  protected def createSink(stream: DataStream[T], args: A): Unit

  def main(args: Array[String]): Unit = {
    val arguments = parseArguments(args)
    val env = StreamingUtils.createStreamExecutionEnvironment(arguments.engineConfig).get
    createSink(transform(createSource(env, arguments), arguments), arguments)
    env.execute(arguments.jobName)
  }
}

object DataStreamTransportAppExecutable {

  trait Arguments extends Serializable {
    def jobName: String

    def engineConfig: FlinkEngineConfig = FlinkEngineConfig.empty
  }
}
