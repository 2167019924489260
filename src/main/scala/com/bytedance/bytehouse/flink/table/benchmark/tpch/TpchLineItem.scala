/*
 * Describes a synthetic TPC-H line item table, registered under the name "line_items", with
 * sixteen columns and a composite key of order key and line number. Rows are drawn entirely from
 * the supplied Random, position by position against the schema.
 */
package com.bytedance.bytehouse.flink.table.benchmark.tpch

import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.flink.table.benchmark.SyntheticTable
import com.bytedance.bytehouse.flink.table.benchmark.SyntheticTable._
import com.bytedance.bytehouse.flink.table.catalog.ResolvedSchemaBuilder.build
import org.apache.flink.table.api.DataTypes._
import org.apache.flink.table.catalog.ResolvedSchema

import scala.util.Random

object TpchLineItem extends SyntheticTable("line_items") {

  @transient
  override lazy val schema: ResolvedSchema = build(
    "l_orderkey"      -> BIGINT(),
    "l_partkey"       -> BIGINT(),
    "l_suppkey"       -> BIGINT(),
    "l_linenumber"    -> INT(),
    "l_quantity"      -> DOUBLE(),
    "l_extendedprice" -> DOUBLE(),
    "l_discount"      -> DOUBLE(),
    "l_tax"           -> DOUBLE(),
    "l_returnflag"    -> STRING(),
    "l_linestatus"    -> STRING(),
    "l_shipdate"      -> DATE(),
    "l_commitdate"    -> DATE(),
    "l_receiptdate"   -> DATE(),
    "l_shipinstruct"  -> STRING(),
    "l_shipmode"      -> STRING(),
    "l_comment"       -> STRING()
  )

  /**
   * The key pairs l_orderkey with l_linenumber, the same two columns the schema declares as BIGINT
   * and INT.
   */
  override val primaryKey: Array[String] = Array("l_orderkey", "l_linenumber")

  /**
   * Values follow the schema order, so each element's type must match its column. The return flag
   * and line status are single-character strings from nextPrintableChar. The ship, commit and
   * receipt dates all come from nextDate with randomDateLimit from the SyntheticTable companion.
   * The input i is not used.
   */
  override protected def nextRowFields(i: Long)(implicit random: Random): Array[Any] =
    Array(
      random.nextLong(),
      random.nextLong(),
      random.nextLong(),
      random.nextInt(),
      random.nextDouble(),
      random.nextDouble(),
      random.nextDouble(),
      random.nextDouble(),
      random.nextPrintableChar().toString,
      random.nextPrintableChar().toString,
      random.nextDate(randomDateLimit),
      random.nextDate(randomDateLimit),
      random.nextDate(randomDateLimit),
      random.nextFixedAlphanumeric(25),
      random.nextFixedAlphanumeric(10),
      random.nextVariableAlphanumeric(45)
    )
}
