/*
 * Times named blocks with one shared stopwatch and keeps their durations in insertion order, all
 * under the lock on measures, so timings from several threads run one after another; toString
 * reports and then empties them.
 */
package com.bytedance.bytehouse.commons

import java.time.Duration

import com.google.common.base.Stopwatch

import scala.collection.mutable

final case class ExecutionTimeProfiler(titleOpt: Option[String] = None) {

  private val measures = mutable.LinkedHashMap[String, Duration]()

  private val stopwatch = Stopwatch.createUnstarted()

  def totalTimingMillis: Long = measures.synchronized {
    measures.values.foldLeft(Duration.ZERO)(_ plus _).toMillis
  }

  def time[T](testName: String)(op: => T): T = measures.synchronized {
    stopwatch.reset()
    stopwatch.start()
    val result = op
    stopwatch.stop()
    // Reusing a name replaces its earlier duration.
    measures.put(testName, stopwatch.elapsed())
    result
  }

  // Reports the collected measures and clears them
  override def toString(): String = measures.synchronized {
    // At least 1 avoids dividing by zero; a 30 ms entry of 120 ms total prints as 25.00%.
    val totalMillis = math.max(1L, totalTimingMillis)

    val details = measures.map { case (name, duration) =>
      val durationMillis = duration.toMillis
      val percent = durationMillis.toDouble / totalMillis.toDouble * 100
      f"[$name] $durationMillis ms ($percent%.2f%%)"
    }

    measures.clear()

    s"$title$totalMillis ms, ${details.mkString(", ")}"
  }

  private lazy val title = titleOpt.fold("")(t => s"$t: ")

  def millisOf(testName: String): Option[Long] = measures.synchronized(measures.get(testName).map(_.toMillis))
}
