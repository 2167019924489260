/*
 * Builds a transport job with a single endpoint: arguments are parsed into Args, numbers 1..N
 * become rows (i, "row i"), and a ClickHouse sink function writes them to a table whose shards are
 * found through a discovery server. TransportAppExample picks the endpoint from the --endpoint
 * option, RowsToClickHouse names it and creates the executable, and RowsToClickHouseExecutable
 * supplies parsing, source, transform and sink, which the base classes call. Names and Types
 * define both the stream's row type and the sink schema.
 */
package com.bytedance.bytehouse.examples

import com.bytedance.bytehouse.commons.JsonUtils.Implicits.Unmarshallable
import com.bytedance.bytehouse.examples.RowsToClickHouseExecutable.Args
import com.bytedance.bytehouse.flink.configuration.FlinkEngineConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.api.java.ClickHouseSinkFunctionBuilder
import com.bytedance.bytehouse.flink.streaming.{DataStreamTransportApp, DataStreamTransportAppExecutable, UnifiedDataStreamTransportApp}
import org.apache.flink.streaming.api.datastream.{DataStream, DataStreamSource}
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment
import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.data.{GenericRowData, RowData, StringData}
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo
import org.apache.flink.table.types.logical.RowType

import scala.collection.JavaConverters._

/**
 * A transport-job main with one endpoint, `rows-to-clickhouse`: it writes the rows `(i, "row i")`,
 * i = 1..N, from an in-process source into a ClickHouse table `(id Int32, name String)` through the
 * DataStream sink.
 *
 * Arguments, each `--name value`: `endpoint`, `rows` (N), `table` (`db.table`), `cluster`,
 * `discovery` (`host:port` of the server whose `system.clusters` lists the shards),
 * `address-mapping` (`listed=host:port,...`) and optionally `engine-config` (JSON, [[FlinkEngineConfig]]).
 */
object TransportAppExample extends UnifiedDataStreamTransportApp(RowsToClickHouse) {

  /**
   * For RowsToClickHouse this is rows-to-clickhouse.
   */
  override protected def getEndpointName(app: DataStreamTransportApp[_]): String = s"${app.sourceName}-to-${app.sinkName}"

  override protected def getEndpointArgument(args: Array[String]): Option[String] = options(args).get("endpoint")

  def options(args: Array[String]): Map[String, String] =
    // Arguments pair up by position; only pairs whose key starts with -- are kept, a trailing lone
    // argument is dropped, and a repeated key keeps its last value. For example --rows 3 --table
    // db.t gives rows → 3 and table → db.t.
    args.grouped(2).collect { case Array(k, v) if k.startsWith("--") => k.drop(2) -> v }.toMap
}

object RowsToClickHouse extends DataStreamTransportApp[RowsToClickHouseExecutable] {
  val sourceName = "rows"
  val sinkName = "clickhouse"

  /**
   * Each call creates a fresh executable.
   */
  def newAppExecutable() = new RowsToClickHouseExecutable
}

/**
 * Type parameters: the parsed Args, the Long elements of the source, and the RowData rows given to
 * the sink.
 */
class RowsToClickHouseExecutable extends DataStreamTransportAppExecutable[Args, java.lang.Long, RowData] {
  import RowsToClickHouseExecutable._

  override protected def parseArguments(args: Array[String]): Args = {
    val o = TransportAppExample.options(args)
    // rows, table, cluster, discovery and address-mapping are required, and a missing one throws
    // NoSuchElementException. Each mapping entry splits at its first =, so listed=host:port
    // parses; an entry without = fails to match.
    Args(o("rows").toLong, o("table"), o("cluster"), o("discovery"),
      o("address-mapping").split(",").map(_.split("=", 2) match { case Array(k, v) => k -> v }).toMap,
      o.get("engine-config").map(_.unmarshalledAs[FlinkEngineConfig].get).getOrElse(FlinkEngineConfig.empty))
  }

  override protected def createSource(env: StreamExecutionEnvironment, args: Args): DataStreamSource[java.lang.Long] =
    // Both bounds are included, so rows = 3 gives 1, 2 and 3.
    env.fromSequence(1, args.rows)

  override protected def transform(sourceStream: DataStreamSource[java.lang.Long], args: Args): DataStream[RowData] =
    // The row type information is passed explicitly, built from the same Names and Types the sink
    // is given.
    sourceStream.map((i: java.lang.Long) => GenericRowData.of(Int.box(i.toInt), StringData.fromString(s"row $i")): RowData,
      InternalTypeInfo.of(DataTypes.ROW(Names.zip(Types).map { case (n, t) => DataTypes.FIELD(n, t) }: _*).getLogicalType.asInstanceOf[RowType]))

  override protected def createSink(stream: DataStream[RowData], args: Args): Unit = {
    // Splits at the first dot: db.t gives db and t, while a name with no dot fails to match.
    val Array(db, table) = args.table.split("\\.", 2)
    val Array(host, port) = args.discovery.split(":", 2)
    // Rows go to db.table on the cluster; the discovery server lists its shards, and the address
    // mapping turns each listed address into a host:port to connect to.
    stream.addSink(new ClickHouseSinkFunctionBuilder[RowData](db, table, args.cluster)
      .withSchema(Names.asJava, Types.asJava)
      .withShardDiscoveryService(host, port.toInt).withAddressMapping(args.addressMapping)
      .build())
  }
}

object RowsToClickHouseExecutable {
  val Names = List("id", "name")
  /**
   * id is a non-null INT and name a nullable STRING, in column order.
   */
  val Types = List(DataTypes.INT().notNull(), DataTypes.STRING())

  final case class Args(rows: Long, table: String, cluster: String, discovery: String, addressMapping: Map[String, String],
                        override val engineConfig: FlinkEngineConfig) extends DataStreamTransportAppExecutable.Arguments {
    /**
     * For example, table db.t gives the job name rows to db.t.
     */
    override def jobName: String = s"rows to $table"
  }
}
