package com.bytedance.bytehouse.concurrent

import java.time.ZoneId
import java.util

import com.bytedance.bytehouse.commons.TimeUtils

final class StragglerTracker[T, C] {

  private val lock = new Object
  private val inProgress = new util.HashMap[T, StragglerTracker.TaskInfo[T, C]]()
  // Guaranteed ordering and quick retrieval of smallest element
  private val inFlightIds = new util.TreeSet[T]()

  /** Marks a task as in progress. Throws an exception if double booking is
    * detected.
    *
    * @param id unique task identifier
    * @param context task context
    */
  def registerTask(id: T, context: C): Unit = {
    lock synchronized {
      // A duplicate id throws before either collection is touched.
      if (inProgress.containsKey(id)) {
        throw new RuntimeException(
          s"Task $id is already registered and not finished."
        )
      }
      val taskInfo = StragglerTracker.TaskInfo(id, context)
      inProgress.put(id, taskInfo)
      // With no comparator, ids must be mutually comparable, or this add throws.
      inFlightIds add id
    }
  }

  /** Marks a task as finished
    *
    * @param id task id
    */
  def markFinished(id: T): Unit = {
    lock synchronized {
      val removed = inProgress remove id
      if (removed == null) {
        throw new RuntimeException(
          s"Task $id is unknown or already finished."
        )
      }
      // Both collections change under the same lock, so they always hold the same ids.
      inFlightIds remove id
    }
  }

  /** @return Count of tasks in progress
    */
  def getInProgressCount: Int = {
    lock synchronized {
      inProgress.size
    }
  }

  /** @return Unmodifiable set of task ids in progress
    */
  def getInProgressIds: util.Set[T] = {
    lock synchronized {
      // Copied under the lock, so callers iterate a snapshot that later calls can't change.
      util.Collections.unmodifiableSet(new util.TreeSet[T](inFlightIds))
    }
  }

  /** @return laggard task information.
    */
  def getStraggler: Option[StragglerTracker.TaskInfo[T, C]] = {
    // The straggler is the smallest id in the set's natural ordering, not the earliest
    // createdAtMillis.
    lock synchronized {
      if (inFlightIds.isEmpty) None
      else Option(inProgress get inFlightIds.first())
    }
  }

}

object StragglerTracker {

  /** Describes an ongoing task
    *
    * @param id task id
    * @param context task information
    * @param createdAtMillis task creation time
    */
  final case class TaskInfo[T, C](
      id: T,
      context: C,
      createdAtMillis: Long = System.currentTimeMillis()
  ) {

    def createdAt: java.time.LocalDateTime = {
      TimeUtils.convertEpochMillisToLocalDateTime(
        createdAtMillis,
        ZoneId.systemDefault()
      )
    }

    def elapsedMillis: Long = {
      // Wall-clock difference, so it can be negative if the system clock moves back.
      System.currentTimeMillis() - createdAtMillis
    }

  }

}
