package com.bytedance.bytehouse.stubs

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8

import scala.jdk.CollectionConverters._

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.{HttpExchange, HttpServer}

/**
 * Stand-in for the outside sign-in/permission service that `byted.GeminiPrivilege` asks
 * (`POST /api/v2/verify/verifyPrivilege`), for tests. It listens on a free local port and answers
 * from the grants it is started with: a datasource of the request is granted when the request's
 * user or psm holds a grant on its database and table (the "or" that GeminiPrivilege sends as
 * `priAuthType`), and `/data/result` is true when every datasource is granted. Credential headers
 * are not checked.
 */
final class PrivilegeServiceStub(grants: Set[PrivilegeServiceStub.Grant]) extends AutoCloseable {
  import PrivilegeServiceStub._

  private val mapper = new ObjectMapper
  private val server = HttpServer.create(new InetSocketAddress("localhost", 0), 0)

  server.createContext("/api/v2/verify/verifyPrivilege", (exchange: HttpExchange) => {
    val request = mapper.readTree(exchange.getRequestBody)
    val principals = Seq(request.path("user").asText(), request.path("psm").asText())
    val result = request.path("datasources").elements().asScala.forall { ds =>
      principals.exists(p => grants(Grant(p, ds.path("database").asText(), ds.path("table").asText())))
    }
    val body = mapper.createObjectNode()
    body.putObject("data").put("result", result)
    val bytes = mapper.writeValueAsString(body).getBytes(UTF_8)
    exchange.sendResponseHeaders(200, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  })
  server.start()

  /** `host:port`, the `urlPrefix` to give GeminiPrivilege. */
  def address: String = s"localhost:${server.getAddress.getPort}"

  override def close(): Unit = server.stop(0)
}

object PrivilegeServiceStub {
  /** A user or PSM may use a table. */
  final case class Grant(principal: String, database: String, table: String)
}
