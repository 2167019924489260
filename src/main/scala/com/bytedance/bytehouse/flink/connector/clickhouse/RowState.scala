/*
 * A closed set of five row states for the transition table, sealed so that matches on it get
 * exhaustiveness checks.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

sealed trait RowState extends Product with Serializable
private object RowStates {
  case object Invalid extends RowState
  case object NotExists extends RowState
  case object Insert extends RowState
  case object Delete extends RowState
  case object Update extends RowState
}
