package com.bytedance.bytehouse.flink.connector.clickhouse.shard

import com.bytedance.bytehouse.commons.RegexUtils.relaxedIdentifierPattern

sealed abstract class ClickHouseShardDiscoveryKind(val name: String) extends Serializable {
  /**
   * Parsing uses this relaxed pattern, so "System_Clusters" also names SystemClusters.
   */
  final lazy val namePattern = relaxedIdentifierPattern(name)
}

object ClickHouseShardDiscoveryKind {
  /** Shards listed in `system.clusters` of the discovery service host. */
  case object SystemClusters extends ClickHouseShardDiscoveryKind("system-clusters")

  /** Shards given by the management API of the discovery service. */
  case object ByteHouseCeApiClusters extends ClickHouseShardDiscoveryKind("bytehouse-ce-api-clusters")

  /** The single address of the gateway, which routes to the shards itself. */
  case object ByteHouseCeGateway extends ClickHouseShardDiscoveryKind("bytehouse-ce-gateway")

  /** Shards given by the Dorado API of the discovery service. */
  case object DoradoApiClusters extends ClickHouseShardDiscoveryKind("dorado-api-clusters")

  def parse: String => ClickHouseShardDiscoveryKind = {
    case SystemClusters.namePattern() => SystemClusters
    case ByteHouseCeApiClusters.namePattern() => ByteHouseCeApiClusters
    case ByteHouseCeGateway.namePattern() => ByteHouseCeGateway
    case DoradoApiClusters.namePattern() => DoradoApiClusters
    case unknown =>
      throw new IllegalArgumentException(s"Unknown kind of shard discovery: $unknown")
  }
}
