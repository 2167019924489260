package com.bytedance.bytehouse.utils

import com.bytedance.bytehouse.ByteHouseEnvVars
import com.bytedance.bytehouse.commons.Base64Utils._
import com.fasterxml.jackson.databind.ObjectMapper

object JwtUtils {

  private final val OBJECT_MAPPER = new ObjectMapper

  /**
   * The caller's identity, as carried by the `User` and `PSM` claims of the JWT.
   */
  final case class Identity(User: String, PSM: String)

  /**
   * Reads the identity from the payload (the second dot-separated, base64url-encoded part) of the
   * JWT in environment variable JWT_TOKEN. The signature is not checked here: the privilege service
   * the identity is sent to decides. A missing claim reads as an empty string.
   */
  def getIdentity: Identity = {
    val claims = OBJECT_MAPPER.readTree(ByteHouseEnvVars.envJwtToken.getRequired.split('.')(1).decodedFromBase64Url.get)
    Identity(claims.path("User").asText(), claims.path("PSM").asText())
  }

}
