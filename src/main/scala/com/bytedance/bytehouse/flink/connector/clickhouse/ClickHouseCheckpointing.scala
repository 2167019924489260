package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.table.RichBatch
import com.bytedance.bytehouse.flink.table.{Batch, BatchBuffer}
import org.apache.flink.api.common.state.{ListState, ListStateDescriptor}
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.api.java.typeutils.EitherTypeInfo
import org.apache.flink.runtime.state.FunctionInitializationContext
import org.apache.flink.table.data.RowData

import scala.collection.JavaConverters._
import org.apache.flink.table.data.StringData
import org.apache.flink.types.Either

/**
 * Checkpointing follows a "write-ahead-log" style strategy: the Flink checkpoint state serves as
 * the log, and flushed batches are added to it. On initialization, the connector replays all
 * batches found in the checkpoint state.
 *
 * Each batch is stored as its rows followed by its label, so the checkpoint state is a list of
 * Either[StringData, RowData]: a Right holds a row, and a Left holds the label that closes the
 * batch made of the rows before it. This allows a single checkpoint state for all flow types.
 */
object ClickHouseCheckpointing {

  /**
   * The checkpoint state of a sink: the log of rows and labels described above.
   */
  type State[A <: RowData] = ListState[Either[StringData, A]]

  /**
   * Left holds a batch label and Right holds a row, matching the log layout described above.
   */
  def stateTypeInfoOf[A <: RowData](
      rowDataTypeInfo: TypeInformation[A]
  ): EitherTypeInfo[StringData, A] = {
    new EitherTypeInfo(
      TypeInformation.of(classOf[StringData]),
      rowDataTypeInfo
    )
  }

  def stateDescriptorOf[A <: RowData](
      name: String,
      rowDataTypeInfo: TypeInformation[A]
  ): ListStateDescriptor[Either[StringData, A]] = {
    new ListStateDescriptor(name, stateTypeInfoOf(rowDataTypeInfo))
  }

  implicit class FunctionInitializationContextOps(
      private val ctx: FunctionInitializationContext
  ) extends AnyVal {
    def initState[A <: RowData](
        name: String,
        rowDataTypeInfo: TypeInformation[A]
    ): ListState[Either[StringData, A]] = {

      // This is operator list state, not keyed state.
      ctx.getOperatorStateStore.getListState(
        stateDescriptorOf(name, rowDataTypeInfo)
      )
    }
  }

  /**
   * Replays the log in order. Rows collect in the buffer until a label arrives, and then they are
   * written as one batch. For example, [R1, R2, L"a", R3] writes {R1, R2} with label "a". R3 has
   * no label after it, so it stays in the buffer unwritten.
   */
  def restoreToOutputFormat[
      A <: RowData,
      C <: ListState[Either[StringData, A]]
  ](
      outputFormat: AbstractClickHouseShardOutputFormat[A, C],
      state: ListState[Either[StringData, A]],
      buffer: BatchBuffer[A]
  ): Unit = {
    state
      .get()
      .asScala
      .foreach { x =>
        if (x.isLeft) {
          writeRestoredBatch(x.left(), outputFormat, buffer)
        } else {
          buffer.append(x.right())
        }
      }
  }

  def writeRestoredBatch[
      A <: RowData,
      B <: Batch[A],
      C <: ListState[Either[StringData, A]]
  ](
      left: StringData,
      outputFormat: AbstractClickHouseShardOutputFormat[A, C],
      buffer: BatchBuffer[A]
  ): Unit = {
    // The restored label from the state is reused for the replayed batch.
    outputFormat.writeBatch(
      new RichBatch(buffer.toBatch, left.toString)
    )
    // The buffer is cleared only after writeBatch returns. If it throws, the rows stay in the
    // buffer.
    buffer.clear()
  }

  trait DefaultAsyncWriterCheckpointing[
      A <: RowData,
      C <: ListState[Either[StringData, A]]
  ] extends ClickHouseAsyncBatchWriter[A, C] {
    /**
     * Rows must be added before the label, because restore treats each Left as the end of the rows
     * added before it.
     */
    def addCheckpointState(richBatch: RichBatch[A], state: C): Unit = {
      richBatch.foreach { row =>
        state.add(Either.Right(row))
      }
      state.add(Either.Left(StringData.fromString(richBatch.label)))
    }
  }
}
