/*
 * Describes the TPC-H orders table for a synthetic data benchmark. The schema lists nine columns
 * with Flink data types, o_orderkey is declared as the primary key, and nextRowFields fills one
 * row with random values in the same column order as the schema.
 */
package com.bytedance.bytehouse.flink.table.benchmark.tpch

import scala.util.Random

import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.catalog.ResolvedSchema

import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.flink.table.benchmark.SyntheticTable
import com.bytedance.bytehouse.flink.table.benchmark.SyntheticTable.randomDateLimit
import com.bytedance.bytehouse.flink.table.catalog.ResolvedSchemaBuilder

object TpchOrders extends SyntheticTable("orders") {
  @transient override lazy val schema: ResolvedSchema = ResolvedSchemaBuilder.build(
    "o_orderkey" -> DataTypes.BIGINT(),
    "o_custkey" -> DataTypes.BIGINT(),
    "o_orderstatus" -> DataTypes.STRING(),
    "o_totalprice" -> DataTypes.DOUBLE(),
    "o_orderdate" -> DataTypes.DATE(),
    "o_orderpriority" -> DataTypes.STRING(),
    "o_clerk" -> DataTypes.STRING(),
    "o_shippriority" -> DataTypes.INT(),
    "o_comment" -> DataTypes.STRING()
  )

  override val primaryKey: Array[String] = Array[String]("o_orderkey")

  override protected def nextRowFields(i: Long)(implicit random: Random): Array[Any] = {
    // The index i is not used, and every value comes from the implicit random, so each array
    // position must stay aligned with the schema's column order.
    Array[Any](
      random.nextLong(),                   // o_orderkey
      random.nextLong(),                   // o_custkey
      random.nextPrintableChar().toString, // o_orderstatus
      random.nextDouble(),                 // o_totalprice
      random.nextDate(randomDateLimit),    // o_orderdate
      random.nextFixedAlphanumeric(15),    // o_orderpriority
      random.nextFixedAlphanumeric(15),    // o_clerk
      random.nextInt(),                    // o_shippriority
      random.nextVariableAlphanumeric(80), // o_comment
    )
  }
}
