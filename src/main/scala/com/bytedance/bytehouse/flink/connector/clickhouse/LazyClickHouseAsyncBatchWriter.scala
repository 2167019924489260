package com.bytedance.bytehouse.flink.connector.clickhouse

import org.apache.flink.api.common.state.State
import org.apache.flink.table.data.RowData
import org.apache.logging.log4j.LogManager

import com.bytedance.bytehouse.commons.wrapper.LazyClosableWrapperLike

/**
 * The factory is serialized with this wrapper, so a wrapper shipped to a task builds its writer
 * there on first use.
 */
final class LazyClickHouseAsyncBatchWriter[A <: RowData, -C <: State] (
  newBatchWriter: () => ClickHouseAsyncBatchWriter[A,C]
) extends LazyClosableWrapperLike[ClickHouseAsyncBatchWriter[A,C]] with Serializable {
  @transient private lazy val log = LogManager.getLogger(this.getClass)

  ////

  override protected def instantiate() : ClickHouseAsyncBatchWriter[A,C] = {
    log.debug(s"Instantiating ClickHouse async batch writer ...")
    newBatchWriter()
  }

}
