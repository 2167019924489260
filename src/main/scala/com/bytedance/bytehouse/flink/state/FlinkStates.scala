/*
 * Alias for Flink list state whose elements are Flink Either values of A or B.
 */
package com.bytedance.bytehouse.flink.state

import org.apache.flink.api.common.state.ListState
import org.apache.flink.types.{Either => FEither}

object FlinkStates {
  type EitherList[A, B] = ListState[FEither[A, B]]
}
