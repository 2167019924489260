package com.bytedance.bytehouse.flink.connector.clickhouse.shard

import com.bytedance.bytehouse.ByteHouseConstants._
import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.commons.net.{NetAddress, NetAddressLike}
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.ClickHouseJdbcConnectionOctopus
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscoveryKind._
import com.bytedance.bytehouse.flink.connector.clickhouse.util.ClickHouseUtils.getJdbcConfig
import com.bytedance.bytehouse.shard.{ShardDiscoveryFactoryLike, ShardDiscoveryLike}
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
      case kind => throw new UnsupportedOperationException(s"Shard discovery of kind ${kind.name} is not supported yet")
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
}
