/*
 * Decodes a JSON change event with circe into a case class whose op_type letter maps to Insert,
 * Update or Delete. Its optional before and after row images become arrays of zero or one element,
 * and the table string is parsed lazily into database, schema and table parts.
 */
package com.bytedance.bytehouse.flink.table.cdc.ogg

import com.bytedance.bytehouse.flink.table.cdc.CdcJsonEventLike
import com.bytedance.bytehouse.flink.table.cdc.ogg.OggJsonEvent.OpType
import com.bytedance.bytehouse.flink.table.cdc.ogg.OggJsonEvent.OpType.forIdentifier
import io.circe.Json
import io.circe.generic.auto._
import io.circe.parser.decode

import scala.collection.immutable.ListMap

final case class OggJsonEvent(
  op_type: String,
  table: Option[String],
  before: Option[ListMap[String, Json]],
  after: Option[ListMap[String, Json]]
) extends CdcJsonEventLike {

  /**
   * An absent image yields an empty array rather than null; for example, a delete carrying only
   * before gives afterChanges of length 0.
   */
  @transient override lazy val beforeChanges: Array[ListMap[String, Json]] =
    before.map(Array(_)).getOrElse(Array.empty)
  @transient override lazy val afterChanges: Array[ListMap[String, Json]]  =
    after.map(Array(_)).getOrElse(Array.empty)

  /**
   * Resolved on every call, and an unknown letter throws here rather than at decode time.
   */
  def opType: OpType = forIdentifier(op_type)

  def database: Option[String] = fullyQualifiedTableName.flatMap(_.database)

  def schemaName: Option[String] = fullyQualifiedTableName.flatMap(_.schemaName)

  def tableName: Option[String] = fullyQualifiedTableName.map(_.tableName)

  /**
   * Being transient, this is left out of serialization and recomputed after deserialization.
   */
  @transient lazy val fullyQualifiedTableName: Option[FullyQualifiedTableName] = table.map(FullyQualifiedTableName.parse)
}

object OggJsonEvent {

  def parse(json: String): Either[io.circe.Error, OggJsonEvent] = decode[OggJsonEvent](json)

  sealed trait OpType extends Product with Serializable

  object OpType extends Serializable {
    final case object Insert extends OpType
    final case object Update extends OpType
    final case object Delete extends OpType

    def forIdentifier: String => OpType = {
      case "I" => Insert
      case "U" => Update
      case "D" => Delete
      // Matching is case-sensitive, so "i" also throws.
      case s   => throw new IllegalArgumentException(s"Invalid operation type: $s")
    }
  }
}
