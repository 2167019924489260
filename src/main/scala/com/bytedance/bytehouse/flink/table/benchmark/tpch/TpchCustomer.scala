/*
 * Describes a synthetic TPC-H customer table with eight columns keyed on c_custkey, and produces
 * its rows from the supplied Random. Each generated row matches the schema by position.
 */
package com.bytedance.bytehouse.flink.table.benchmark.tpch

import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.flink.table.benchmark.SyntheticTable
import com.bytedance.bytehouse.flink.table.catalog.ResolvedSchemaBuilder.build
import org.apache.flink.table.api.DataTypes._
import org.apache.flink.table.catalog.ResolvedSchema

import scala.util.Random

object TpchCustomer extends SyntheticTable("customer") {

  @transient
  override lazy val schema: ResolvedSchema = build(
    "c_custkey"    -> BIGINT(),
    "c_name"       -> STRING(),
    "c_address"    -> STRING(),
    "c_nationkey"  -> BIGINT(),
    "c_phone"      -> STRING(),
    "c_acctbal"    -> DOUBLE(),
    "c_mktsegment" -> STRING(),
    "c_comment"    -> STRING()
  )

  override val primaryKey: Array[String] = Array("c_custkey")

  /**
   * Element k of the array fills schema column k, so reordering one side means reordering the
   * other. Every value, the key included, comes from the random source, and i is not read.
   */
  override protected def nextRowFields(i: Long)(implicit random: Random): Array[Any] =
    Array(
      random.nextLong(),
      random.nextVariableAlphanumeric(25),
      random.nextVariableAlphanumeric(40),
      random.nextLong(),
      random.nextFixedNumeric(15),
      random.nextDouble(),
      random.nextFixedAlphanumeric(10),
      random.nextVariableAlphanumeric(118)
    )
}
