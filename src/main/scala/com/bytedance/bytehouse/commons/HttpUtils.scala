/*
 * Sends one blocking HTTP GET or POST through Apache HttpClient 5 and returns the status code and
 * trimmed body text as an HttpResponse. Both methods take the same path: set Content-type, add the
 * caller's headers, attach the body when it is not blank, then open a new default client for each
 * call and read the response inside nested Using.resource scopes.
 */
package com.bytedance.bytehouse.commons

import java.nio.charset.Charset

import org.apache.hc.client5.http.classic.methods.{HttpGet, HttpPost}
import org.apache.hc.client5.http.impl.classic.HttpClients
import org.apache.hc.core5.http.io.entity.{EntityUtils, StringEntity}
import com.google.common.base.Charsets

import java.net.URLEncoder

object HttpUtils {

  final case class HttpResponse(status: Int, content: String)

  final val HttpStatusSuccess     = 200
  final val HttpContentTypeJson   = "application/json"

  def executeHttpGet(url: String, headers: Map[String, String] = Map.empty, contentType: String = HttpContentTypeJson,
                charset: Charset = Charsets.UTF_8, body: String = ""): HttpResponse = {

    val charsetName = charset.name()

    // Only header names go through URLEncoder, so a name "X Token" is sent as "X+Token"; header
    // values are sent unchanged.
    def encode(str: String): String = URLEncoder.encode(str, charsetName)

    val httpGet = new HttpGet(url)
    httpGet.setHeader(encode("Content-type"), contentType)

    // Add all headers
    for ((name, value) <- headers) {
      // addHeader appends, so a "Content-type" key in headers adds a second Content-type header
      // rather than replacing the one set above.
      httpGet.addHeader(encode(name), value)
    }

    // Add payload if body is not blank
    if (body.nonBlank) {
      httpGet.setEntity(new StringEntity(body, charset))
    }

    Using.resource(HttpClients.createDefault()) { httpClient =>
      Using.resource(httpClient.execute(httpGet)) { response =>
        // The entity is read into a string inside the response scope, before that scope releases
        // the response.
        HttpResponse(response.getCode, EntityUtils.toString(response.getEntity).trim)
      }
    }
  }

  def executeHttpPost(url: String, headers: Map[String, String] = Map.empty, contentType: String = HttpContentTypeJson,
                      charset: Charset = Charsets.UTF_8, body: String = ""): HttpResponse = {

    val charsetName = charset.name()

    def encode(str: String): String = URLEncoder.encode(str, charsetName)

    val httpPost = new HttpPost(url)
    httpPost.setHeader(encode("Content-type"), contentType)

    // Add all headers
    for ((name, value) <- headers) {
      httpPost.addHeader(encode(name), value)
    }

    // Add payload if body is not blank
    if (body.nonBlank) {
      httpPost.setEntity(new StringEntity(body, charset))
    }

    Using.resource(HttpClients.createDefault()) { httpClient =>
      Using.resource(httpClient.execute(httpPost)) { response =>
        HttpResponse(response.getCode, EntityUtils.toString(response.getEntity).trim)
      }
    }
  }

}
