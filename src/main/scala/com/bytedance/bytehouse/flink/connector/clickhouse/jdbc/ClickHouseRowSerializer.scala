package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.jdbc.LazyConnection
import org.apache.flink.table.types.DataType

import scala.concurrent.duration.Duration

/**
 * Binds the row fields, then the delete flag if useDeleteFlag is set.
 */
final class ClickHouseRowSerializer(fieldNames: Array[String],
                                    fieldTypes: Array[DataType],
                                    timestampOffset: Option[Duration],
                                    useDeleteFlag: Boolean,
                                    logRecordsOut: Boolean)(implicit conn: CallByLambdaOperable0[LazyConnection])
  extends AbstractClickHouseUpsertRowSerializer(fieldNames, fieldTypes, timestampOffset, useDeleteFlag, logRecordsOut)
