/*
 * Declares the Flink options for a table's cluster, how and where its shards are found, the
 * addresses that replace discovered ones, the API and token settings and the local table suffix,
 * and, in a second trait, the gateway address. Each option comes from a shared string, int or map
 * helper. The second argument is the default: one from ClickHouseConfigCommonDefaults where it
 * exists, None otherwise. Neither trait overrides validate, so validation passes the config
 * through unchanged.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.configuration.ConfigOptionsLike
import com.bytedance.bytehouse.flink.configuration.ConfigOptionUtils.{intOption, mapOption, stringOption}
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigCommonDefaults._
import org.apache.flink.configuration.ConfigOption

/**
 * Options of the cluster a table lives on and of the way its shards are found.
 */
trait ByteHouseCeConfigOptions extends ConfigOptionsLike {

  val clusterName: ConfigOption[String] = stringOption("cluster-name", None, Some("the ClickHouse cluster name"))

  /**
   * Only the string is held here; nothing in this trait checks it against the four kinds the
   * description lists.
   */
  val shardDiscoveryKind: ConfigOption[String] = stringOption(
    "shard-discovery.kind",
    Some(DefaultShardDiscoveryKind),
    Some("the way shards are found: system-clusters | bytehouse-ce-gateway | bytehouse-ce-api-clusters | dorado-api-clusters")
  )

  val shardDiscoveryServiceHost: ConfigOption[String] = stringOption(
    "shard-discovery.service.host",
    None,
    Some("the host of the shard discovery service, e.g. the ClickHouse server whose system.clusters lists the shards")
  )

  /**
   * Typed as the boxed java.lang.Integer that the int helper yields, unlike the plain Int port
   * field of ClickHouseConfig.
   */
  val shardDiscoveryServicePort: ConfigOption[Integer] = intOption(
    "shard-discovery.service.port",
    Some(DefaultShardDiscoveryServicePort),
    Some("the port of the shard discovery service")
  )

  /**
   * Flink's map syntax separates key and value with ':', so an address is written as host|port.
   */
  val addressMapping: ConfigOption[java.util.Map[String, String]] = mapOption(
    "shard-discovery.address-mapping",
    Some(Map.empty),
    Some("the addresses that replace the discovered shard addresses, written as host|port, " +
      "e.g. '10.0.0.1|9000:10.0.0.1|8123,10.0.0.2|9000:10.0.0.2|8123'")
  )

  /**
   * This and the api.* options after it have no default, so each stays unset unless given.
   */
  val apiGetConsulInfo: ConfigOption[String] = stringOption("api.get-consul-info", None, Some("the API path of the Consul registry info"))

  val apiGetShardInfo: ConfigOption[String] = stringOption("api.get-shard-info", None, Some("the API path of the shard info"))

  val apiAccountId: ConfigOption[String] = stringOption("api.account-id", None, Some("the account ID for the API"))

  val apiUserId: ConfigOption[String] = stringOption("api.user-id", None, Some("the user ID for the API"))

  val authApi: ConfigOption[String] = stringOption("api.auth", None, Some("the API path of the authentication"))

  val accessToken: ConfigOption[String] = stringOption("api.access-token", None, Some("the access token for the API"))

  val localTableSuffix: ConfigOption[String] = stringOption(
    "local-table-suffix",
    Some(DefaultLocalTableSuffix),
    Some("the suffix that names the local table of a distributed table")
  )
}

/**
 * Both gateway options lack a default, so neither host nor port is set unless the user gives it.
 */
trait ByteHouseCeGatewayConfigOptions extends ConfigOptionsLike {

  val gatewayHost: ConfigOption[String] = stringOption("gateway.host", None, Some("the host of the gateway"))

  val gatewayPort: ConfigOption[Integer] = intOption("gateway.port", None, Some("the port of the gateway"))
}
