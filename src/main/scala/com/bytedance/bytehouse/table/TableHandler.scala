/*
 * Tracks one table's lifecycle through the Initial, Active, Committing and Archived states, each
 * non-initial state carrying a Long id, and calls the subclass's clearTable when the table is
 * cleared. assign moves Initial or Archived to Active; commit moves Active to Committing and
 * starts commitTable; ackCommit moves a Committing state with the matching id to Archived; clear
 * empties the data and returns Archived to Initial. Calls made in the wrong state either log and
 * change nothing or throw.
 */
package com.bytedance.bytehouse.table

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.commons.atomic.Atomic
import com.bytedance.bytehouse.table.TableHandler.TableStatus
import org.apache.logging.log4j.LogManager

abstract class TableHandler[T](
                                val databaseName: String,
                                val tableName: String,
                                val opHandler: T
                              ) {
  import TableStatus._

  protected val stat = Atomic[TableStatus](TableStatus.init)
  /**
   * The default commit acks the same id inside a Future on the global execution context, so the
   * status reaches Archived with no outside ack; an override that never calls ackCommit leaves the
   * status at Committing.
   */
  protected def commitTable(id: Long): Future[_] = Future(ackCommit(id))
  protected def clearTable(): Unit

  def assign(id: Long): Unit = stat() match {
    case Initial =>
      stat.set(Active(id))
    case Active(existingId) =>
      require(id == existingId, s"Cannot multiplex active table '$tableName'")
      log.warn(s"Already assigned table '$tableName' for $id")
    case illegalStatus: Committing =>
      throw new IllegalStateException(
        s"Illegal state transition for table '$tableName': $illegalStatus -> ${Active(id)}"
      )
    // Re-assigning an archived table keeps its records instead of clearing them; for example,
    // Archived(5) followed by assign(6) gives Active(6), while assign(5) fails the require.
    case Archived(existingId) =>
      require(
        id != existingId,
        s"Illegal re-assignment of table '$tableName' for $id: Already archived"
      )
      log.warn(
        s"Assigning table '$tableName' for $id by inheriting records from $existingId"
      )
      stat.set(Active(id))
  }

  def commit(): Unit = stat() match {
    case Initial =>
      log.error(s"Nothing to commit for table '$tableName'")
    case Active(id) =>
      // The status is set to Committing before the commit starts, so the default commitTable's
      // ackCommit finds the Committing state it requires.
      stat.set(Committing(id))
      commitTable(id).throwOnFailure(
        new RuntimeException(
          s"Failed to commit table '$tableName' for $id",
          _
        )
      )
    case Committing(id) =>
      log.warn(s"Already committing table '$tableName' for $id")
    case Archived(id) =>
      log.warn(s"Already flushed out table '$tableName' for $id ")
  }

  def ackCommit(ackId: Long): Unit = stat() match {
    case Committing(id) =>
      require(
        id == ackId,
        s"Failed to ack $ackId for table '$tableName' committing for $id"
      )
      stat.set(Archived(id))
    case other =>
      throw new IllegalStateException(
        s"Failed to ack $ackId for table '$tableName' due to illegal state: $other"
      )
  }

  def clear(): Unit = stat() match {
    case Initial =>
      log.warn(s"Nothing to clear for table $tableName")
    case Archived(id) =>
      clearTable()
      stat.set(Initial)
      log.info(s"Cleared archived table '$tableName' for $id")
    // Clearing an active table leaves its status at Active with the same id, so the table can
    // still be committed afterwards.
    case Active(id) =>
      clearTable()
      log.warn(s"Cleared active table '$tableName' for $id")
    case Committing(id) =>
      throw new IllegalStateException(
        s"Attempt to clear table '$tableName' while it is committing for $id"
      )
  }

  /**
   * The logger is transient and lazy, so it is not serialized with the handler and is created
   * again on first use after deserialization.
   */
  @transient private lazy val log = LogManager.getLogger(this.getClass)
}

object TableHandler{
  sealed trait TableStatus extends Product with Serializable
  object TableStatus extends Serializable {
    case object Initial                  extends TableStatus
    final case class Active(id: Long)    extends TableStatus
    final case class Committing(id: Long)    extends TableStatus
    final case class Archived(id: Long)  extends TableStatus
    def init: TableStatus = Initial
  }
}
