/*
 * Dispatches one main entry to one of several transport apps, chosen by an endpoint name read from
 * the arguments. Names match case-insensitively because both registered and requested names are
 * upper-cased. A missing or unknown endpoint raises IllegalArgumentException.
 */
package com.bytedance.bytehouse.flink.streaming

abstract class UnifiedDataStreamTransportApp[+T <: DataStreamTransportAppExecutable[_, _, _]]
                                            (appList: DataStreamTransportApp[T]*) extends Serializable {
  protected def getEndpointName(app: DataStreamTransportApp[_]): String

  protected def getEndpointArgument(args: Array[String]): Option[String]

  final def main(args: Array[String]): Unit =
    getEndpointArgument(args) match {
      case None => throw new IllegalArgumentException("Missing endpoint name")
      case Some(endpointName) =>
        forEndpoint(endpointName) match {
          case Some(app) => app.main(args)
          case None      => throw new IllegalArgumentException(s"Unsupported endpoint: $endpointName")
        }
    }

  private def forEndpoint(endpointName: String) =
    apps.get(endpointName.toUpperCase).map(_.newAppExecutable())

  /**
   * If two apps share an upper-cased name, toMap keeps the one that comes last in appList.
   */
  private val apps: Map[String, DataStreamTransportApp[T]] =
    appList.map(x => getEndpointName(x).toUpperCase -> x).toMap

}
