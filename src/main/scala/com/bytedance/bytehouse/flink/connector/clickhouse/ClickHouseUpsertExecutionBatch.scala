/*
 * Carries three row batches, one each for inserts, updates and deletes, covariant in the row type.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.table.RichBatch
import org.apache.flink.table.data.RowData

final case class ClickHouseUpsertExecutionBatch[+A <: RowData](insert: RichBatch[A], update: RichBatch[A], delete: RichBatch[A])
