/*
 * Asks a remote privilege service over HTTP whether a user and psm may act on a ClickHouse
 * database table, returning true when access is granted and throwing a RuntimeException otherwise.
 * The three-argument overload reads the caller's identity from JwtUtils and delegates to the
 * five-argument one. That overload builds a JSON body with one datasource entry, posts it, and
 * reads the boolean at /data/result. A table whose name ends in _local that fails the check is
 * checked once more under its name without the suffix.
 */
package com.bytedance.bytehouse.byted

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.HttpUtils
import com.bytedance.bytehouse.utils.JwtUtils
import org.apache.logging.log4j.LogManager
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper

object GeminiPrivilege {

  @transient private lazy val log = LogManager.getLogger(GeminiPrivilege.getClass)

  private final val SECURITY = "<SECURITY>"
  private final val TOKEN = "<TOKEN>"
  private final val AUTHORIZATION = "<AUTHORIZATION>"
  private final val OBJECT_MAPPER = new ObjectMapper

  def verifyPrivilege(urlPrefix: String, databaseName: String, tableName: String): Boolean = {
    val identity = JwtUtils.getIdentity
    try {
      verifyPrivilege(urlPrefix, identity.User, identity.PSM, databaseName, tableName)
    } catch {
      // Any RuntimeException triggers the retry, not only a denial: a non-success status or a
      // wrapped JSON failure does too. For example, orders_local is rechecked as orders, and a
      // failure of that second check propagates to the caller.
      case e: RuntimeException =>
        // retry against the distributed table when the local one is not granted
        if (tableName.endsWith("_local")) {
          verifyPrivilege(urlPrefix, identity.User, identity.PSM, databaseName, tableName.stripSuffix("_local"))
        } else {
          throw e
        }
    }
  }

  def verifyPrivilege(urlPrefix: String, user: String, psm: String, databaseName: String, tableName: String): Boolean = {
    val url = s"http://$urlPrefix/api/v2/verify/verifyPrivilege"

    val rootNode = OBJECT_MAPPER.createObjectNode
    rootNode.put("user", user)
    rootNode.put("psm", psm)
    rootNode.put("priAuthType", "or")
    rootNode.putArray("datasources")
      .addObject()
      .put("datasource", "clickhouse")
      .put("database", databaseName)
      .put("table", tableName)
      .put("priAction", "all")

    val headers = Map(
      "security" -> SECURITY,
      "token" -> TOKEN,
      "Authorization" -> AUTHORIZATION
    )

    try {
      val requestBody = OBJECT_MAPPER.writeValueAsString(rootNode)
      log.info(s"The verify privilege request url: $url, request body: $requestBody")
      HttpUtils.executeHttpPost(url, headers, body = requestBody)
        .pipe(response => {
          response.status match {
            case HttpUtils.HttpStatusSuccess =>
              // Jackson returns a missing node for an absent path, and asBoolean gives false for
              // it, so a success response without /data/result is treated as a denial.
              val isGranted = OBJECT_MAPPER.readTree(response.content)
                .at("/data/result")
                .asBoolean()
              if (isGranted) {
                true
              } else {
                throw new RuntimeException(s"Failed request Gemini verify privilege, response: $response")
              }
            case _ => throw new RuntimeException(s"Failed request Gemini verify privilege, response: $response")
          }
        })
    } catch {
      // The readTree call on the response also sits inside this try, so an unparseable response
      // body surfaces here with the request-body message.
      case e: JsonProcessingException =>
        throw new RuntimeException(s"Request body convert String failed, body context: $rootNode", e)
    }
  }

}
