/*
 * Checks that the split enumerator's state survives serialization together with a split that was
 * handed out and then returned. The restored state must give back the returned split first, then
 * the splits not yet handed out.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.source.enumerator

import com.bytedance.bytehouse.flink.connector.clickhouse.source.enumerator.ClickHouseSplitEnumeratorState.Serializer
import com.bytedance.bytehouse.flink.connector.clickhouse.source.split.ClickHouseSourceSplit
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class ClickHouseSplitEnumeratorStateTest {

  @Test
  def restoredStateHandsOutWhatWasLeft(): Unit = {
    // The range 0 to 25 in steps of 10 yields splits (0, 10), (10, 10) and (20, 5); the last split
    // holds only the 5 rows that are left.
    val state = new ClickHouseSplitEnumeratorState(0L, 25L, 10L)
    val first = state.nextSplit().get
    // Handing the first split back means the serialized state must still contain it.
    state.addSplitBack(List(first).asJava)
    val restored = Serializer.deserialize(Serializer.getVersion, Serializer.serialize(state))
    assertEquals(List(ClickHouseSourceSplit(0, 10), ClickHouseSourceSplit(10, 10), ClickHouseSourceSplit(20, 5)),
      Iterator.continually(restored.nextSplit()).takeWhile(_.isDefined).flatten.toList)
  }
}
