/*
 * A Flink split enumerator that gives out splits only when a reader asks, one split per request.
 * It takes them from the state object, which is also what checkpoints store.
 */
package com.bytedance.bytehouse.flink.api.connector.source.enumerator

import java.util.{List => JList}

import org.apache.flink.api.connector.source.{SourceSplit, SplitEnumerator, SplitEnumeratorContext}
import org.apache.logging.log4j.LogManager

class LazySplitEnumerator[S <: SourceSplit, C <: SplitEnumeratorStateLike[S]](
    private val enumCtx: SplitEnumeratorContext[S],
    private val enumState: C
) extends SplitEnumerator[S, C] {

  @transient private lazy val log = LogManager.getLogger(getClass)

  override def start(): Unit = log.info(s"Started ${getClass.getSimpleName}: $enumState")

  /**
   * Nothing is pushed when a reader registers; readers get work only through split requests.
   */
  override def addReader(subtaskId: Int): Unit = ()

  /**
   * Once the state is drained, every later request is answered with a no-more-splits signal to
   * that reader.
   */
  final override def handleSplitRequest(subtaskId: Int, requesterHostname: String): Unit = {
    verifyReaderRegistered(subtaskId)

    enumState.nextSplit() match {
      case Some(split) =>
        log.info(s"Assigning splits to reader $subtaskId ...")
        enumCtx.assignSplit(split, subtaskId)
      case None =>
        log.info(s"No split assigned to reader $subtaskId because the enumerator has no unassigned split left. " +
          s"Sending NoMoreSplitsEvent to reader ...")
        enumCtx.signalNoMoreSplits(subtaskId)
    }
  }

  private def verifyReaderRegistered(readerId: Int): Unit = {
    if (!enumCtx.registeredReaders().containsKey(readerId))
      throw new IllegalStateException(s"Reader $readerId is not registered to source coordinator")
  }

  /**
   * The subtask id is ignored, so returned splits go to whichever reader asks next.
   */
  final override def addSplitsBack(splits: JList[S], subtaskId: Int): Unit = enumState.addSplitBack(splits)

  /**
   * Returns the same state object the enumerator keeps using, not a copy.
   */
  final override def snapshotState(checkpointId: Long): C = enumState

  override def close(): Unit = ()
}
