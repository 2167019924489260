/*
 * Tests how Oracle GoldenGate JSON change messages become rows tagged with a target database and
 * table. A mapping sends source table names to a target name and row type, or to null for tables
 * to skip. The default schema turns insert, update and delete messages into Flink rows of the
 * matching kind and drops what it cannot map. The strict variant throws a separate exception for
 * each such case.
 */
package com.bytedance.bytehouse.flink.serialization

import com.bytedance.bytehouse.flink.table.data.RichRowData
import com.bytedance.bytehouse.table.QualifiedTableName
import org.apache.flink.api.common.functions.util.ListCollector
import org.apache.flink.table.api.DataTypes._
import org.apache.flink.table.data.{GenericRowData, StringData}
import org.apache.flink.types.RowKind
import org.apache.flink.types.RowKind._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.nio.charset.StandardCharsets.UTF_8
import scala.collection.JavaConverters._

class OggJsonRichRowDataDeserializationSchemaTest {

  private val mapping = Map(
    QualifiedTableName("SRC", "T") -> (QualifiedTableName("db", "t") -> ROW(FIELD("id", INT()), FIELD("name", STRING()))),
    QualifiedTableName("SRC", "IGNORED") -> null)

  private def deserialize(schema: OggJsonRichRowDataDeserializationSchema, json: String): Seq[RichRowData] = {
    val out = new java.util.ArrayList[RichRowData]()
    // `open` is called before each `deserialize`, as the schema needs; no context is passed.
    schema.open(null)
    schema.deserialize(json.getBytes(UTF_8), new ListCollector(out))
    out.asScala.toSeq
  }

  private def row(kind: RowKind, id: Int, name: String) =
    // Expected rows are tagged with the target "db"."t", not the source "SRC"."T".
    RichRowData("db", "t", Right(GenericRowData.ofKind(kind, Int.box(id), StringData.fromString(name))))

  @Test
  def oggMessagesBecomeRichRows(): Unit = {
    val schema = OggJsonRichRowDataDeserializationSchema(mapping)
    assertEquals(Seq(row(INSERT, 1, "a")),
      deserialize(schema, """{"table":"SRC.T","op_type":"I","op_ts":"2024-01-01 00:00:00","after":{"id":1,"name":"a"}}"""))
    // One update message yields two rows: the `before` image as UPDATE_BEFORE, then the `after`
    // image as UPDATE_AFTER.
    assertEquals(Seq(row(UPDATE_BEFORE, 1, "a"), row(UPDATE_AFTER, 1, "b")),
      deserialize(schema, """{"table":"SRC.T","op_type":"U","before":{"id":1,"name":"a"},"after":{"id":1,"name":"b"}}"""))
    // A delete is built from the `before` image alone.
    assertEquals(Seq(row(DELETE, 1, "b")),
      deserialize(schema, """{"table":"SRC.T","op_type":"D","before":{"id":1,"name":"b"}}"""))
    // unknown tables, ignored tables and unsupported op types give nothing by default
    assertEquals(Nil, deserialize(schema, """{"table":"SRC.OTHER","op_type":"I","after":{"id":1}}"""))
    assertEquals(Nil, deserialize(schema, """{"table":"SRC.IGNORED","op_type":"I","after":{"id":1}}"""))
    assertEquals(Nil, deserialize(schema, """{"table":"SRC.T","op_type":"T","after":{"id":1}}"""))
  }

  @Test
  def strictSchemaRejectsWhatItCannotMap(): Unit = {
    val strict = OggJsonRichRowDataDeserializationSchema(mapping, ignoreUnsupportedOpType = false, ignoreUnknownTable = false)
    assertThrows(classOf[UnknownSourceTableException], () => deserialize(strict, """{"table":"SRC.OTHER","op_type":"I"}"""))
    assertThrows(classOf[UnsupportedOpTypeException], () => deserialize(strict, """{"table":"SRC.T","op_type":"T"}"""))
    // A delete message with no `before` image fails with IllegalStateException rather than an
    // empty row.
    assertThrows(classOf[IllegalStateException], () => deserialize(strict, """{"table":"SRC.T","op_type":"D"}"""))
    // Input that is not JSON is reported as the schema's own parse exception.
    assertThrows(classOf[OggJsonCommonParseException], () => deserialize(strict, "not json"))
  }
}
