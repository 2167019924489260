/*
 * Exposes a change event's before and after row images as arrays of ordered JSON field maps.
 */
package com.bytedance.bytehouse.flink.table.cdc

import io.circe.Json

import scala.collection.immutable.ListMap

trait CdcJsonEventLike {

  def beforeChanges: Array[ListMap[String, Json]]

  def afterChanges: Array[ListMap[String, Json]]
}
