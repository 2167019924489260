/*
 * Computes a row's next RowState from its current state and the RowKind of an incoming change, and
 * returns that state paired with the row. Each call is a single step through a fixed transition
 * table, so a caller tracking a row passes the state from the last returned WrappedRowData as the
 * current state of the next call.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import org.apache.flink.table.data.RowData
import org.apache.flink.types.RowKind

private object FiniteStateMachine {

  import RowStates._

  private[this] type Input = RowKind
  private[this] type Output = RowState
  /**
   * DELETE yields Delete from every state but Invalid, an update kind after Delete yields Invalid,
   * and Invalid absorbs every input. Example: Insert then UPDATE_AFTER gives Update, and a later
   * INSERT keeps Update.
   */
  private val automaton: Map[Output, Map[Input, Output]] = Map(
    NotExists -> Map(
      RowKind.INSERT -> Insert,
      RowKind.DELETE -> Delete,
      RowKind.UPDATE_BEFORE -> Update,
      RowKind.UPDATE_AFTER -> Update
    ),
    Insert -> Map(
      RowKind.INSERT -> Insert,
      RowKind.DELETE -> Delete,
      RowKind.UPDATE_BEFORE -> Update,
      RowKind.UPDATE_AFTER -> Update
    ),
    Delete -> Map(
      RowKind.INSERT -> Insert,
      RowKind.DELETE -> Delete,
      RowKind.UPDATE_BEFORE -> Invalid,
      RowKind.UPDATE_AFTER -> Invalid
    ),
    Update -> Map(
      RowKind.INSERT -> Update,
      RowKind.DELETE -> Delete,
      RowKind.UPDATE_BEFORE -> Update,
      RowKind.UPDATE_AFTER -> Update
    ),
    Invalid -> Map(
      RowKind.INSERT -> Invalid,
      RowKind.DELETE -> Invalid,
      RowKind.UPDATE_BEFORE -> Invalid,
      RowKind.UPDATE_AFTER -> Invalid
    )
  )

  /**
   * All five RowStates and all four RowKind values are keys, so this double lookup cannot miss.
   */
  def apply[A <: RowData](current: RowState, rowData: A): WrappedRowData[A] =
    WrappedRowData(automaton(current)(rowData.getRowKind), rowData)
}
