package com.bytedance.bytehouse.flink.connector.clickhouse.shard

import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8

import com.bytedance.bytehouse.ByteHouseConstants._
import com.bytedance.bytehouse.commons.{HttpUtils, Using}
import com.bytedance.bytehouse.commons.net.{NetAddress, NetAddressLike}
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.ClickHouseJdbcConnectionOctopus
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscoveryKind._
import com.bytedance.bytehouse.flink.connector.clickhouse.util.ClickHouseUtils.getJdbcConfig
import com.bytedance.bytehouse.shard.{ShardDiscoveryFactoryLike, ShardDiscoveryLike}
import io.circe.Decoder
import io.circe.parser.decode
import org.apache.logging.log4j.Level

/**
 * Finds the shards of the configured cluster in the way `shardDiscoveryKind` names, then replaces
 * each address found in `addressMapping`, e.g. a native TCP port listed by the server by the HTTP
 * port JDBC uses.
 */
final class ClickHouseShardDiscovery(config: ClickHouseConfig) extends ShardDiscoveryFactoryLike with Serializable {

  override val logLevel: Level = config.typedJdbcLogLevel

  override protected def strategy: ShardDiscoveryLike = {
    val addresses: () => Seq[NetAddressLike] = ClickHouseShardDiscoveryKind.parse(config.shardDiscoveryKind) match {
      case SystemClusters => () => systemClustersAddresses()
      case ByteHouseCeGateway => () => Seq(gatewayAddress)
      case ByteHouseCeApiClusters => () => apiClustersAddresses(
        Option(config.apiGetShardInfo).getOrElse(ClickHouseShardDiscovery.DefaultApiGetShardInfo),
        Seq("account_id" -> config.apiAccountId, "user_id" -> config.apiUserId))
      case DoradoApiClusters => () => apiClustersAddresses(
        Option(config.api).orElse(Option(config.apiGetShardInfo)).getOrElse(throw new IllegalArgumentException("Missing setting of Dorado API")), Nil)
    }
    () => addresses().map(mapAddress).map(_.schemedBy(ClickHouseJdbcScheme))
  }

  private def mapAddress(address: NetAddressLike): NetAddressLike =
    config.addressMapping.get(address.toString).map(NetAddress.fromString).getOrElse(address)

  private def gatewayAddress: NetAddressLike = NetAddress(
    config.gatewayHost.getOrElse(throw new IllegalArgumentException("Missing setting of gateway host")),
    config.gatewayPort.getOrElse(ClickHouseHttpPort))

  /**
   * One address per shard: the first replica of each, in shard order.
   */
  private def systemClustersAddresses(): Seq[NetAddressLike] = {
    val seed = NetAddress(config.shardDiscoveryServiceHost, config.shardDiscoveryServicePort).schemedBy(ClickHouseJdbcScheme)
    val sql = s"SELECT $HostAddressField, $ShardPortField FROM $SystemDatabase.$ClustersTable " +
      s"WHERE $ClusterIdField = ? AND replica_num = 1 ORDER BY $ShardNumberField"
    Using.resource(new ClickHouseJdbcConnectionOctopus(() => Seq(seed), getJdbcConfig(config))) { conn =>
      conn.op(_ => {}) { c =>
        Using.resource(c().prepareStatement(sql)) { stmt =>
          stmt.setString(1, config.clusterName)
          Using.resource(stmt.executeQuery()) { rs =>
            Iterator.continually(rs).takeWhile(_.next()).map(r => NetAddress(r.getString(1), r.getInt(2))).toVector
          }
        }
      }
    }
  }

  /**
   * One address per shard from the management API of the discovery service: a GET of
   * `<path>?cluster=<name>[&<param>=<value>...]` (with the access token, if any, as a bearer token)
   * answers a JSON array of replicas. Each shard is reached at its first replica's IP (or host, if
   * it has none) and HTTP port, in shard order.
   */
  private def apiClustersAddresses(path: String, params: Seq[(String, Option[String])]): Seq[NetAddressLike] = {
    val query = ((ClusterIdField -> Some(config.clusterName)) +: params)
      .collect { case (k, Some(v)) => s"$k=${URLEncoder.encode(v, UTF_8)}" }.mkString("&")
    val url = s"http://${NetAddress(config.shardDiscoveryServiceHost, config.shardDiscoveryServicePort)}$path?$query"
    val response = HttpUtils.executeHttpGet(url, config.accessToken.map(t => "Authorization" -> s"Bearer $t").toMap)
    require(response.status == HttpUtils.HttpStatusSuccess, s"Shard discovery API answered ${response.status}: ${response.content}")
    decode[Vector[(Int, NetAddressLike)]](response.content)(Decoder.decodeVector(ClickHouseShardDiscovery.decodeReplica))
      .fold(throw _, identity)
      .groupBy(_._1).toSeq.sortBy(_._1).map(_._2.head._2)
  }
}

object ClickHouseShardDiscovery {
  /** The shard-info path of the management API, where `apiGetShardInfo` gives none. */
  final val DefaultApiGetShardInfo = "/api/v1/clusters/shards"

  /** A replica of the API's answer: its shard number and HTTP address. */
  private val decodeReplica: Decoder[(Int, NetAddressLike)] = c => for {
    shardNum <- c.get[Int](ShardNumberField)
    host <- c.get[Option[String]](ShardIpField).flatMap(_.fold(c.get[String](ShardHost))(Right(_)))
    httpPort <- c.get[Int](ShardHttpPort)
  } yield shardNum -> NetAddress(host, httpPort)
}
