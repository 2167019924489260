/*
 * Tests the conversion of typed data streams into Flink's internal RowData. Streams of named rows
 * and of tuples must both become the same GenericRowData values, with strings turned into
 * StringData. A stream that is already of RowData is returned as the very same object.
 */
package com.bytedance.bytehouse.flink.table.api.java

import org.apache.flink.api.common.typeinfo.Types
import org.apache.flink.api.java.tuple.Tuple2
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment
import org.apache.flink.table.data.{GenericRowData, RowData, StringData}
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo
import org.apache.flink.table.types.logical.{IntType, RowType}
import org.apache.flink.types.Row
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class RowDataStreamConvertorTest {

  @Test
  def convertsStreamsOfRowsAndTuplesToRowData(): Unit = {
    // With a single subtask, the collected rows keep their input order, so lists can be compared
    // directly.
    val env = StreamExecutionEnvironment.getExecutionEnvironment.setParallelism(1)
    val convertor = new RowDataStreamConvertor(env)
    val expected = Seq(GenericRowData.of(Int.box(1), StringData.fromString("a")), GenericRowData.of(Int.box(2), StringData.fromString("b")))

    val rows = env.fromData(Row.of(Int.box(1), "a"), Row.of(Int.box(2), "b"))
      .returns(Types.ROW_NAMED(Array("id", "name"), Types.INT, Types.STRING))
    assertEquals(expected, convertor.convert(rows).executeAndCollect().asScala.toList)

    val tuples = env.fromData(Tuple2.of(Int.box(1), "a"), Tuple2.of(Int.box(2), "b"))
      .returns(Types.TUPLE[Tuple2[Integer, String]](Types.INT, Types.STRING))
    assertEquals(expected, convertor.convert(tuples).executeAndCollect().asScala.toList)

    val rowData = env.fromData(GenericRowData.of(Int.box(3)): RowData).returns(InternalTypeInfo.of(RowType.of(new IntType())))
    // `assertSame` checks identity, so a RowData stream must not be wrapped in another operator.
    assertSame(rowData, convertor.convert(rowData))
  }
}
