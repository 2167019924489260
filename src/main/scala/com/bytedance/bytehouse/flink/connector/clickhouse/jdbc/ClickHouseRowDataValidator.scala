package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import com.bytedance.bytehouse.flink.table.data.RowDataValidator
import org.apache.flink.table.types.DataType

/**
 * Checks the rows of a ClickHouse sink against their Flink types.
 */
final class ClickHouseRowDataValidator(fieldNames: Array[String],
                                       fieldTypes: Array[DataType],
                                       throwExceptionUponInvalid: Boolean,
                                       logInvalidFieldValue: Boolean)
  extends RowDataValidator(fieldNames, fieldTypes, throwExceptionUponInvalid, logInvalidFieldValue)
