/*
 * Holds the label status string "Committed" as a shared constant.
 */
package com.bytedance.bytehouse.clickhouse

object ClickHouseSqlConstants {
  val labelStatusCommitted = "Committed"
}
