/*
 * Checks JSON marshalling and unmarshalling into a case class, with unknown properties ignored and
 * bad input as Failure.
 */
package com.bytedance.bytehouse.commons

import com.bytedance.bytehouse.commons.JsonUtils.Implicits._
import com.fasterxml.jackson.annotation.JsonProperty
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.immutable.ListMap
import scala.util.Success

/**
 * JsonProperty binds the JSON key op_type to opType.
 */
final case class JsonUtilsTestEvent(@JsonProperty("op_type") opType: String, @JsonProperty("table") table: String)

class JsonUtilsTest {

  @Test def roundTripIgnoresUnknownProperties(): Unit = {
    // ListMap keeps insertion order, so the JSON text has a fixed key order.
    val json = ListMap("op_type" -> "I", "table" -> "db.t", "after" -> Map("id" -> 1)).toJson
    assertEquals("""{"op_type":"I","table":"db.t","after":{"id":1}}""", json)
    // The nested after object has no field, yet reading still succeeds.
    assertEquals(Success(JsonUtilsTestEvent("I", "db.t")), json.unmarshalledAs[JsonUtilsTestEvent])
    // Malformed text yields Failure rather than throwing.
    assertTrue("{".unmarshalledAs[JsonUtilsTestEvent].isFailure)
  }
}
