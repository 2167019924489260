/*
 * Turns Ogg-style JSON change messages into RichRowData rows tagged with a sink database and
 * table. The two-argument deserialize decodes the bytes as UTF-8 and reads op_type and table into
 * OggJsonCommon. It resolves the table name through OggTable and looks it up in
 * physicalDataTypeMapping. It then parses the whole payload with that source table's
 * JsonRowDataDeserializationSchema, whose row type wraps the sink type in 'before' and 'after'.
 * The op type decides which of those rows are emitted and with which RowKind.
 */
package com.bytedance.bytehouse.flink.serialization

import com.bytedance.bytehouse.commons.ChainingOps.scalaUtilChainingOps
import scala.util.{Failure, Success}

import java.nio.charset.StandardCharsets

import com.fasterxml.jackson.annotation.JsonProperty
import com.bytedance.bytehouse.commons.JsonUtils.Implicits.Unmarshallable
import com.bytedance.bytehouse.flink.table.data.RichRowData
import com.bytedance.bytehouse.table.QualifiedTableName
import OggJsonUtils.replicaIdentityException
import com.bytedance.bytehouse.commons.StringOps
import org.apache.flink.api.common.serialization.DeserializationSchema
import org.apache.flink.api.common.serialization.DeserializationSchema.InitializationContext
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.formats.common.TimestampFormat
import org.apache.flink.formats.json.JsonRowDataDeserializationSchema
import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.data.{GenericRowData, RowData}
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.RowType
import org.apache.flink.types.RowKind.{DELETE, INSERT, UPDATE_AFTER, UPDATE_BEFORE}
import org.apache.flink.util.Collector

/**
 * Each source table maps to a sink table and its physical type, and a null value marks a table to
 * skip. The three flags decide whether parse errors, unsupported op types and unmapped tables
 * throw or are silently dropped.
 */
case class OggJsonRichRowDataDeserializationSchema(
    private val physicalDataTypeMapping: Map[QualifiedTableName, (QualifiedTableName, DataType)],
    private val timestampFormat: TimestampFormat = TimestampFormat.ISO_8601,
    private val ignoreParseErrors: Boolean = false,
    private val ignoreUnsupportedOpType: Boolean = true,
    private val ignoreUnknownTable: Boolean = true)
  extends DeserializationSchema[RichRowData] {

  /**
   * Transient and lazy, so it is not serialized with the schema but rebuilt on first use in each
   * instance; open forces that build.
   */
  @transient private lazy val jsonDeserializerMapping: Map[QualifiedTableName, JsonRowDataDeserializationSchema] =
    physicalDataTypeMapping
      .withFilter {
        // Null entries get no deserializer. That is sound because deserializeValidJson only
        // indexes this map after a non-null match.
        case (_, v) => v != null // Table need be ignored
      }
      .map {
        case (sourceTable, (_, sinkDataType)) => {
          // The third argument, false, means a JSON field missing from the message becomes null
          // instead of failing.
          sourceTable -> new JsonRowDataDeserializationSchema(
            // Wrap physical data type with 'before' and 'after'
            createJsonRowType(sinkDataType),
            InternalTypeInfo.of(sinkDataType.getLogicalType),
            false,
            ignoreParseErrors,
            timestampFormat)
        }
      }

  /**
   * For example, a sink type ROW<id INT> becomes ROW<before ROW<id INT>, after ROW<id INT>>, so
   * 'before' is field 0 and 'after' is field 1, which deserializeValidSourceTable reads by index.
   */
  private def createJsonRowType(physicalDataType: DataType): RowType = {
    DataTypes
      .ROW(DataTypes.FIELD("before", physicalDataType), DataTypes.FIELD("after", physicalDataType))
      .getLogicalType
      .asInstanceOf[RowType]
  }

  override def open(context: InitializationContext): Unit = {
    jsonDeserializerMapping.values.foreach(_ open context)
  }

  /**
   * Unsupported because one message may yield zero, one or two rows, which only a Collector can
   * express.
   */
  override def deserialize(message: Array[Byte]): RichRowData = throw new NotImplementedError(
    "Please invoke deserialize(Array[Byte], Collector[RichRowData]) instead."
  )

  /**
   * A null or empty message emits nothing. An unparsable one throws unless ignoreParseErrors is
   * set, in which case it is dropped.
   */
  override def deserialize(message: Array[Byte], out: Collector[RichRowData]): Unit = {
    Option(message)
      .filter(_.nonEmpty)
      .map(new String(_, StandardCharsets.UTF_8))
      .foreach(messageStr =>
        messageStr
          .unmarshalledAs[OggJsonCommon] match {
          case Success(value) => deserializeValidJson(message, messageStr, out, value)
          case Failure(ex) =>
            if (!ignoreParseErrors) {
              throw new OggJsonCommonParseException(
                s"fail to unmarshal '$messageStr' to OggJsonCommon",
                ex)
            }
      })
  }

  private def deserializeValidJson(
      message: Array[Byte],
      messageStr: String,
      out: Collector[RichRowData],
      common: OggJsonCommon): Unit = {
    // A missing table field always throws, whatever ignoreParseErrors says.
    Option(common.table)
      .getOrElse {
        throw new IllegalArgumentException(
          "Message missing table field, it is required for OggJsonRichRowDataDeserializer")
      }
      .pipe(OggTable(_).qualifiedTableName)
      .pipe { sourceQualifiedTable =>
        // A null value does not match the tuple pattern, so it falls through to Some(null) and
        // emits nothing.
        physicalDataTypeMapping.get(sourceQualifiedTable) match {
          case Some((qualifiedTableName, _)) => {
            deserializeValidSourceTable(
              message,
              messageStr,
              out,
              common,
              qualifiedTableName,
              jsonDeserializerMapping(sourceQualifiedTable))
          }
          // A table mapped to null is ignored.
          case Some(null) =>
          // An unmapped source table is dropped unless ignoreUnknownTable is false.
          case None => {
            if (!ignoreUnknownTable) {
              throw new UnknownSourceTableException(s"Unknown source table '$sourceQualifiedTable'")
            }
          }
        }
      }
  }

  private def deserializeValidSourceTable(
      message: Array[Byte],
      messageStr: String,
      out: Collector[RichRowData],
      common: OggJsonCommon,
      sinkQualifiedTable: QualifiedTableName,
      jsonDeserializer: JsonRowDataDeserializationSchema): Unit = {
    def collectRichRowData(row: RowData, fullyQualifiedTable: QualifiedTableName): Unit = {
      out.collect(
        RichRowData(fullyQualifiedTable.dbName, fullyQualifiedTable.tableName, Right(row)))
    }

    // Either nested row may be null when its field is absent or null in the JSON.
    val deserializedRow = jsonDeserializer
      .deserialize(message)
      .asInstanceOf[GenericRowData]
    val Seq(before, after) = Seq(0, 1).map(deserializedRow.getField(_).asInstanceOf[GenericRowData])
    // For example, op_type "U" with both rows present emits two rows, UPDATE_BEFORE and then
    // UPDATE_AFTER, both under the sink table. "I" emits only 'after' as INSERT, and "D" emits
    // only 'before' as DELETE.
    common.opType match {
      case OggJsonUtils.OpCreate =>
        collectRichRowData(after.tap(_.setRowKind(INSERT)), sinkQualifiedTable)
      case OggJsonUtils.OpUpdate =>
        if (before == null) {
          throw new IllegalStateException(replicaIdentityException("UPDATE"))
        }
        if (after == null) {
          throw new NullAfterFieldException(
            "UPDATE operation should have 'after' field in OggJson message")
        }
        collectRichRowData(before.tap(_.setRowKind(UPDATE_BEFORE)), sinkQualifiedTable)
        collectRichRowData(after.tap(_.setRowKind(UPDATE_AFTER)), sinkQualifiedTable)
      case OggJsonUtils.OpDelete =>
        if (before == null) {
          throw new IllegalStateException(replicaIdentityException("DELETE"))
        }
        collectRichRowData(before.tap(_.setRowKind(DELETE)), sinkQualifiedTable)
      // This covers any other op_type, including a null one.
      case _ => {
        if (!ignoreUnsupportedOpType) {
          throw new UnsupportedOpTypeException(
            s"Not supported op_type '${common.opType}' in Ogg JSON message '$messageStr'")
        }
      }
    }
  }

  /**
   * The stream is unbounded: no element ever ends it.
   */
  override def isEndOfStream(nextElement: RichRowData): Boolean = false

  override def getProducedType(): TypeInformation[RichRowData] = TypeInformation.of(classOf[RichRowData])

}

/**
 * The single-letter op_type codes matched in deserializeValidSourceTable, plus the error text used
 * when an UPDATE or DELETE lacks 'before'.
 */
object OggJsonUtils {

  final val OpCreate = "I"
  final val OpUpdate = "U"
  final val OpDelete = "D"

  def replicaIdentityException(opType: String): String =
    s"""The 'before' field of $opType message is null, """ +
      "if you are using Ogg Postgres Connector, " +
      "please check the Postgres table has been set REPLICA IDENTITY to FULL level."

}

/**
 * Only these two fields are read here. Row data is parsed separately by the per-table JSON
 * deserializer.
 */
final case class OggJsonCommon(
    @JsonProperty("op_type") opType: String,
    @JsonProperty("table") table: String)

final case class OggTable(fullyQualifiedName: String) {
  /**
   * Backquotes are stripped from each part after splitting on dots. For example, "db.tbl" gives db
   * "db", table "tbl", and "a.b.c" gives db "a.b", table "c". One part, or four or more, throws.
   */
  @transient lazy val qualifiedTableName: QualifiedTableName = fullyQualifiedName
    .split("\\.")
    .map(_.removeBackQuotesIfExists())
    .pipe {
      case Array(db, table)    => QualifiedTableName(db, table)
      case Array(p0, p1, p2) => QualifiedTableName(s"$p0.$p1", p2)
      case _ => throw new IllegalArgumentException(s"Invalid name: $fullyQualifiedName")
    }
}

/**
 * Thrown when ignoreUnknownTable is false and the table has no mapping. When no cause is given,
 * the cause is null.
 */
final class UnknownSourceTableException(message: String, cause: Throwable = None.orNull)
  extends Exception(message, cause)

final class OggJsonCommonParseException(message: String, cause: Throwable = None.orNull)
  extends Exception(message, cause)

final class NullAfterFieldException(message: String, cause: Throwable = None.orNull)
  extends Exception(message, cause)

final class UnsupportedOpTypeException(message: String, cause: Throwable = None.orNull)
  extends Exception(message, cause)
