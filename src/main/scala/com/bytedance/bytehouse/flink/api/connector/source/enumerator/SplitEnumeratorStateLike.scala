/*
 * Base state for split enumerators. It combines a queue of splits returned after failover with
 * new-split generation defined by subclasses.
 */
package com.bytedance.bytehouse.flink.api.connector.source.enumerator

import java.util.{List => JList}

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.{Failure, Success, Try}

import org.apache.flink.api.connector.source.SourceSplit
import org.apache.logging.log4j.LogManager

trait SplitEnumeratorStateLike[S <: SourceSplit] {

  @transient private lazy val log = LogManager.getLogger(getClass)

  final protected val splitsToReassign = mutable.Queue.empty[S]

  final def addSplitBack(splits: JList[S]): Unit = {
    log.info(s"Add ${splits.size()} split(s) back to split enumerator for reassignment after failover")
    splitsToReassign ++= splits.asScala
  }

  // splits handed back for reassignment are served before new ones
  final def nextSplit(): Option[S] =
    // dequeue on an empty mutable Queue throws, so any failure here is taken as an empty queue and
    // a new split is generated instead.
    Try { splitsToReassign.dequeue() } match {
      case Success(split) => Some(split)
      case Failure(_) =>
        nextNewSplit()
    }

  protected def nextNewSplit(): Option[S]

  /**
   * Subclasses list their own properties first and append super.stringProps, so the reassign count
   * comes last.
   */
  final override def toString(): String =
    stringProps.mkString("SplitEnumeratorState{", ", ", "}")

  protected def stringProps: Seq[String] = Seq(
    s"# splits to reassign: ${splitsToReassign.size}"
  )
}
