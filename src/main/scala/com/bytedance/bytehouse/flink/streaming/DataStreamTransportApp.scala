package com.bytedance.bytehouse.flink.streaming

/**
  * Defines a DATA STREAM TRANSPORT program that is executable on Flink.
  *
  * Provides a framework to program data stream transport job executed on FlinkCluster to transfer
  * data from one storage cluster to another.
  *
  * Inherit this trait to specify a transport between storage engines,
  * which will expose a main entry to be executed on FlinkCluster.
  *
  * The job will consume data from source cluster and emit data into the target cluster.
  */
trait DataStreamTransportApp[+T <: DataStreamTransportAppExecutable[_, _, _]] extends Serializable {

  /**
   * Implementations must define both; as abstract vals they are only set after this trait's own
   * initialization has run.
   */
  val sourceName: String
  val sinkName: String

  /**
    * instantiate a executable body
    */
  def newAppExecutable(): T
}
