/*
 * A batch source split described only by its Long start offset and split size.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.source.split

import com.bytedance.bytehouse.flink.api.connector.source.split.BatchSourceSplitLike

final case class ClickHouseSourceSplit(override val startOffset: Long, override val splitSize: Long) extends BatchSourceSplitLike
