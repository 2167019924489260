package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.jdbc.UpsertPartialRowSerializer
import com.bytedance.bytehouse.jdbc.LazyConnection
import org.apache.flink.table.types.DataType

import scala.concurrent.duration.Duration

/**
 * Binds the row fields, then `_update_columns_` and `_delete_flag_`.
 */
final class ClickHouseUpsertPartialRowSerializer(fieldNames: Array[String],
                                                 fieldTypes: Array[DataType],
                                                 timestampOffset: Option[Duration],
                                                 isUpsertWithDeleteToNull: Boolean,
                                                 upsertKey: Set[String],
                                                 config: ClickHouseConfig)(implicit conn: CallByLambdaOperable0[LazyConnection])
  extends UpsertPartialRowSerializer(fieldNames, fieldTypes, timestampOffset, isUpsertWithDeleteToNull, upsertKey, config)
