/*
 * Runs SQL through a lazily created statement and holds the wrapper's monitor during each
 * execution, so callers sharing it run one at a time; it also records how long the latest call
 * took.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import java.sql.ResultSet
import java.util
import java.util.Collection

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.commons.Using.resource
import com.bytedance.bytehouse.commons.atomic.Atomic
import com.bytedance.bytehouse.jdbc.LazyStatement

/**
 * The ClickHouse JDBC query handler.
 */
abstract class AbstractJdbcQueryExecutionHandler(opStmt: CallByLambdaOperable0[LazyStatement]) {
  private val _lastExecutionTimeMillis = Atomic(0L)

  final def executeQuery(sql: String): ResultSet = opStmt.synchronized {
    opStmt.op(_ => {})(stmt => timedOp(stmt().executeQuery(sql)))
  }

  /**
   * The lock is held only while the query runs, not while rows are read, and the list is trimmed
   * to its final size.
   */
  final def executeQuery[T](sql: String, convertResult: ResultSet => T): Collection[T] = {
    val rows = new util.ArrayList[T]
    resource(executeQuery(sql)) { result =>
      while (result.next()) {
        rows.add(convertResult(result))
      }
    }
    rows.trimToSize()
    rows
  }

  final def execute(sql: String): Boolean = opStmt.synchronized {
    opStmt.op(_ => {})(stmt => timedOp(stmt().execute(sql)))
  }

  final def executeUpdate(sql: String): Int = opStmt.synchronized {
    opStmt.op(_ => {})(stmt => timedOp(stmt().executeUpdate(sql)))
  }

  final def lastExecutionTimeMillis: Long = _lastExecutionTimeMillis()

  private def timedOp[T](op: => T): T = {
    val startedAt = System.currentTimeMillis
    try {
      op
    } finally {
      // Written in finally, so a call that throws still updates the duration; before any call it
      // reads 0.
      _lastExecutionTimeMillis := System.currentTimeMillis - startedAt
    }
  }
}
