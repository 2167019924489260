package com.bytedance.bytehouse.stubs

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.{Properties, UUID}

import scala.util.Using

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.{HttpExchange, HttpServer}

/**
 * Stand-in for the outside management API that the shard discovery kinds `bytehouse-ce-api-clusters`
 * and `dorado-api-clusters` ask, for tests. It listens on a free local port and answers a GET of each
 * of the given paths with `?cluster=<name>` by a JSON array of the cluster's replicas (`shard_num`,
 * `host`, `ip`, `tcpPort`, `http_port`), read from `system.clusters` of the given ClickHouse servers
 * (HTTP addresses): a server holds the shards that its `system.clusters` marks local. Other query
 * parameters and credential headers are not checked.
 */
final class ShardApiStub(servers: Seq[(String, Int)], paths: String*) extends AutoCloseable {

  private val mapper = new ObjectMapper
  private val server = HttpServer.create(new InetSocketAddress("localhost", 0), 0)

  paths.foreach(server.createContext(_, (exchange: HttpExchange) => {
    val params = Option(exchange.getRequestURI.getRawQuery).toSeq.flatMap(_.split("&")).map { kv =>
      val Array(k, v) = kv.split("=", 2).map(URLDecoder.decode(_, UTF_8))
      k -> v
    }.toMap
    val replicas = mapper.createArrayNode()
    servers.flatMap { case (host, httpPort) => localShards(host, httpPort, params.getOrElse("cluster", "")) }
      .sortBy(_.path("shard_num").asInt())
      .foreach(replicas.add)
    val bytes = mapper.writeValueAsString(replicas).getBytes(UTF_8)
    exchange.sendResponseHeaders(200, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }))
  server.start()

  private def localShards(host: String, httpPort: Int, cluster: String) = {
    val props = new Properties()
    props.setProperty("compress", "false")
    props.setProperty("session_id", UUID.randomUUID().toString)
    Using.resource(new ru.yandex.clickhouse.ClickHouseDriver().connect(s"jdbc:clickhouse://$host:$httpPort/system", props)) { c =>
      val stmt = c.prepareStatement("SELECT shard_num, host_name, host_address, port FROM system.clusters WHERE cluster = ? AND is_local")
      stmt.setString(1, cluster)
      Using.resource(stmt.executeQuery()) { rs =>
        Iterator.continually(rs).takeWhile(_.next()).map { r =>
          mapper.createObjectNode().put("shard_num", r.getInt(1)).put("host", r.getString(2))
            .put("ip", r.getString(3)).put("tcpPort", r.getInt(4)).put("http_port", httpPort)
        }.toVector
      }
    }
  }

  /** The host and port to give as the discovery service. */
  def host: String = "localhost"

  def port: Int = server.getAddress.getPort

  override def close(): Unit = server.stop(0)
}
