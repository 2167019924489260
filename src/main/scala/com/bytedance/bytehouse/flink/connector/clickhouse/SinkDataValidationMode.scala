package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.commons.RegexUtils._

sealed abstract class SinkDataValidationMode(val id: String) {
  /**
   * Scala's `case idPattern()` form matches only when the whole input matches and the regex has no
   * capture groups, so parse depends on that.
   */
  final lazy val idPattern = relaxedIdentifierPattern(id)
  /**
   * during which flush attempt should the additional data validation be triggered.
   */
  val flushAttemptCountTriggerValidation: Int
  /**
   * True throws on invalid data; false rejects the invalid rows and carries on.
   */
  val throwExceptionUponInvalid: Boolean
}
object SinkDataValidationMode {
  // validate WHEN exception occurs with sink writer buffer flush, reject invalid data upon exception
  case object PassiveReject extends SinkDataValidationMode("passive-reject") {
    /**
     * Validation only runs once a first flush attempt has failed and the flush is retried.
     */
    override val flushAttemptCountTriggerValidation = 2
    override val throwExceptionUponInvalid = false
  } // end of case object

  // validate WHEN exception occurs with sink writer buffer flush, throw when invalid data detected
  case object PassiveThrow extends SinkDataValidationMode("passive-throw") {
    override val flushAttemptCountTriggerValidation = 2
    override val throwExceptionUponInvalid = true
  } // end of case object

  // validate BEFORE sink writer buffer flush, reject invalid data before flush
  case object ProactiveReject extends SinkDataValidationMode("proactive-reject") {
    /**
     * A value of 1 runs validation on the first attempt, before anything is written.
     */
    override val flushAttemptCountTriggerValidation = 1
    override val throwExceptionUponInvalid = false
  } // end of case object

  // validate BEFORE sink writer buffer flush, throw when invalid data detected before flush
  case object ProactiveThrow extends SinkDataValidationMode("proactive-throw") {
    override val flushAttemptCountTriggerValidation = 1
    override val throwExceptionUponInvalid = true
  } // end of case object

  /**
   * Cases are tried in order and the first match wins. Any other text throws and the message
   * includes the input.
   */
  def parse: String => SinkDataValidationMode = {
    case PassiveReject.idPattern() => PassiveReject
    case PassiveThrow.idPattern() => PassiveThrow
    case ProactiveReject.idPattern() => ProactiveReject
    case ProactiveThrow.idPattern() => ProactiveThrow
    case unknown =>
      throw new IllegalArgumentException(s"Invalid mode of sink data validation: $unknown")
  }
}
