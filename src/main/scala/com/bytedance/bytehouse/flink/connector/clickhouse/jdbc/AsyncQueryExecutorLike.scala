/*
 * Runs SQL statements on a background thread pool through a fixed pool of JDBC execution handlers,
 * retrying failures and logging slow queries. Each public async method wraps one handler operation
 * in a Future, and execute does the work: it borrows a handler from a blocking stack, runs the
 * operation under retry, and pushes the handler back in a finally block. The handler count set by
 * the implementing class also sizes the executor, so no more queries hold handlers at once than
 * there are handlers. close waits for every borrowed handler to come back before closing them.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.commons.RetryUtils._
import com.bytedance.bytehouse.commons.TimeUtils
import com.bytedance.bytehouse.commons.atomic.Atomic
import com.bytedance.bytehouse.commons.concurrent._
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcRowDataQueryExecutionHandler
import com.bytedance.bytehouse.flink.table.util.ResultSetRowDataConstructor
import com.bytedance.bytehouse.jdbc.ResultSetUtils._
import org.apache.flink.table.data.RowData
import org.apache.logging.log4j.LogManager

import java.sql.ResultSet
import java.util.{HashMap => JHashMap}
import java.{util=>ju}

import scala.concurrent.Future
import scala.concurrent.duration._

trait AsyncQueryExecutorLike extends AutoCloseable {

  /**
   * Called once, lazily, on first use of the pool; the size of the returned sequence fixes both
   * the stack capacity and the thread parallelism.
   */
  protected def newQueryExecutionHandlers(): Seq[JdbcRowDataQueryExecutionHandler]

  @transient
  private lazy val log = LogManager.getLogger(this.getClass)

  // Pool of handlers; each query borrows one and returns it when done
  @transient
  private lazy val queryExecHandlers = {
    val handlers = newQueryExecutionHandlers()
    log.debug(s"Created ${handlers.size} JDBC query execution handlers")
    // Capacity matches the handler count, so a full stack means no handler is borrowed, which
    // close relies on.
    new BlockingStack[JdbcRowDataQueryExecutionHandler](handlers.size)
      .tap(stack => handlers.foreach(stack.push))
  }

  @transient
  private implicit lazy val ec =
    ExecutionContextUtils
      .newWorkStealingPoolExecutionContext(parallelism = queryExecHandlers.maxSize)

  final def asyncExecuteQuery(sql: String, resultRowDataConstructor: ResultSetRowDataConstructor)
                             (implicit retryDelay: DelayLike,
                              retryAttempts: FiniteAttempt): Future[ju.Collection[RowData]] =
    asyncExecute(sql, _.executeQuery(sql, resultRowDataConstructor))

  final def asyncExecuteQuery[T](sql: String, convertResult: ResultSet => T)
                                (implicit retryDelay: DelayLike,
                                 retryAttempts: FiniteAttempt): Future[ju.Collection[T]] =
    asyncExecute(sql, _.executeQuery(sql, convertResult))

  final def asyncExecuteQuery(sql: String)
                             (implicit retryDelay: DelayLike,
                              retryAttempts: FiniteAttempt): Future[ju.Collection[JHashMap[String, Object]]] =
    asyncExecute(sql, _.executeQuery(sql, (_: ResultSet).toHashMap))

  final def asyncExecute(sql: String)
                        (implicit retryDelay: DelayLike,
                         retryAttempts: FiniteAttempt): Future[Boolean] =
    asyncExecute(sql, _.execute(sql))

  final def asyncExecuteUpdate(sql: String)
                              (implicit retryDelay: DelayLike,
                               retryAttempts: FiniteAttempt): Future[Int] =
    asyncExecute(sql, _.executeUpdate(sql))

  final def asyncExecute[U](sql: String, op: JdbcRowDataQueryExecutionHandler => U)
                           (implicit retryDelay: DelayLike,
                            retryAttempts: FiniteAttempt): Future[U] =
    // The whole call, including the pop that waits for a free handler, runs on ec and not on the
    // caller's thread.
    Future(execute[U](sql, op))

  final protected def execute[U](sql: String, op: JdbcRowDataQueryExecutionHandler => U)
                                (implicit retryDelay: DelayLike,
                                 retryAttempts: FiniteAttempt): U = {
    val handler = queryExecHandlers.pop()
    try {
      retry(retryDelay, retryAttempts, resetDelayOnSuccess = true)(() => op(handler))
        .getOrElseThrow(ex => new RuntimeException(s"Failed to execute query after ${retryAttempts.value} attempts: " +
          sql.flattenToSingleLine, ex))
    } catch {
      // This also catches the RuntimeException thrown above once retries are used up, so callers
      // get that one wrapped again, with the SQL in both messages.
      case ex: Throwable =>
        throw new RuntimeException(s"Async query execution failed: ${sql.flattenToSingleLine}", ex)
    } finally {
      // The timing is read before the handler is pushed back, because another thread may take and
      // reuse it right after the push. With the default threshold, a 1500 ms query is logged and a
      // 900 ms one is not.
      val execTimeMillis = handler.lastExecutionTimeMillis
      if (execTimeMillis >= thresholdLogQueryExecTimeMills()) log.info(s"Query execution finished in ${
        TimeUtils.formatMillis(execTimeMillis)
      }. Statement: ${sql.flattenToSingleLine.quoted}")
      queryExecHandlers.push(handler)
    }
  }

  /**
   * Atomic, so any thread can change the threshold while queries read it in their finally blocks;
   * it defaults to 1000 ms.
   */
  private val thresholdLogQueryExecTimeMills = Atomic(1.second.toMillis)

  /**
   * Queries that take this long or longer are logged, because the check is >=.
   */
  final def setThresholdLogQueryExecTime(lessThan: Duration): Unit =
    setThresholdLogQueryExecTimeMills(lessThan.toMillis)

  final def setThresholdLogQueryExecTime(lessThan: java.time.Duration): Unit =
    setThresholdLogQueryExecTimeMills(lessThan.toMillis)

  final def setThresholdLogQueryExecTimeMills(lessThanMillis: Long): Unit =
    thresholdLogQueryExecTimeMills := lessThanMillis

  override def close(): Unit = {
    log.debug("Closing async query executor ...")
    // In-flight queries finish and return their handlers before any handler is closed; each
    // handler is then popped and closed until the stack is empty.
    queryExecHandlers.waitUntilFull()
    while (!queryExecHandlers.isEmpty) {
      queryExecHandlers.pop().close()
    }
  }
}
