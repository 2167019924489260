package com.bytedance.bytehouse.flink.connector.jdbc

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.flink.table.RichBatch
import com.bytedance.bytehouse.flink.table.jdbc.{RowSerializer, UserDefinedDml}
import com.bytedance.bytehouse.flink.table.jdbc.Implicits.JdbcStatementBuilderOps
import com.bytedance.bytehouse.jdbc.LazyPreparedStatement
import org.apache.flink.table.data.RowData
import org.apache.logging.log4j.{Level, LogManager}

import scala.concurrent.duration.Duration
import scala.util.{Failure, Try}

/**
 * Writes a batch through one prepared statement: each row is bound (by the user-defined DML's
 * builder if there is one, else by the row serializer) and added, then the batch is executed. A
 * retried operation binds the rows again on a cleared batch.
 */
class JdbcBatchFlushOperationHandler[A <: RowData](opPreparedStmt: CallByLambdaOperable0[LazyPreparedStatement],
                                                   rowSerializer: RowSerializer,
                                                   userDefinedDml: Option[UserDefinedDml],
                                                   jdbcQueryTimeout: Duration) extends AutoCloseable {

  @transient private lazy val log = LogManager.getLogger(getClass)

  /**
   * A failure is rethrown; it is logged as an error when no retry follows.
   */
  def flushRows(richBatch: RichBatch[A], isRetryable: Boolean): Unit = if (richBatch.nonEmpty) {
    Try(opPreparedStmt.op(_().clearBatch()) { lazyStmt =>
      val stmt = lazyStmt()
      richBatch.foreach { row =>
        userDefinedDml match {
          case Some(udd) => udd.stmtBuilder.serialize(row, stmt)
          case None => rowSerializer.serialize(row, stmt)
        }
        stmt.addBatch()
      }
      stmt.setQueryTimeout(jdbcQueryTimeout.toSeconds.toInt)
      stmt.executeBatch()
    }) match {
      case Failure(ex) =>
        log.log(if (isRetryable) Level.WARN else Level.ERROR, s"Failed to flush ${richBatch.batchInfo}", ex)
        throw ex
      case _ => log.debug(s"Flushed ${richBatch.batchInfo}")
    }
  }

  /** The statement belongs to its caller, which closes it. */
  override def close(): Unit = {}
}
