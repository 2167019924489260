/*
 * Serializable callback that writes one RowData's values into a PreparedStatement's parameters and
 * may throw SQLException.
 */
package com.bytedance.bytehouse.flink.table.jdbc

import java.sql.{PreparedStatement, SQLException}

import org.apache.flink.table.data.RowData
import org.apache.flink.util.function.BiConsumerWithException

trait JdbcStatementBuilder
    extends BiConsumerWithException[PreparedStatement, RowData, SQLException]
    with Serializable
