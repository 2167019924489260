package com.bytedance.bytehouse.flink.connector.clickhouse

import org.apache.flink.api.common.state.State
import org.apache.flink.table.data.RowData
import org.apache.logging.log4j.LogManager

import com.bytedance.bytehouse.commons.wrapper.LazyClosableWrapperLike

/**
 * The factory is transient, so it is left out when this wrapper is serialized; each instantiate
 * call builds a new writer from it.
 */
final class LazyClickHouseAsyncBatchWriter[A <: RowData, -C <: State] (
  @transient newBatchWriter: () => ClickHouseAsyncBatchWriter[A,C]
) extends LazyClosableWrapperLike[ClickHouseAsyncBatchWriter[A,C]] with Serializable {
  @transient private lazy val log = LogManager.getLogger(this.getClass)

  ////

  override protected def instantiate() : ClickHouseAsyncBatchWriter[A,C] = {
    log.debug(s"Instantiating ClickHouse async batch writer ...")
    newBatchWriter()
  }

}
