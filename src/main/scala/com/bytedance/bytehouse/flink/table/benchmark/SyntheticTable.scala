package com.bytedance.bytehouse.flink.table.benchmark

import com.bytedance.bytehouse.flink.table.data.OrderedRowDataConstructor
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.RowData

import java.time.LocalDate
import scala.util.Random

/** A benchmark table whose rows are generated at random.
 *
 * @param name The table name
 */
abstract class SyntheticTable(val name: String) extends Serializable {

  def schema: ResolvedSchema

  val primaryKey: Array[String]

  /**
   * Values of the i-th row, in the schema's column order.
   */
  protected def nextRowFields(i: Long)(implicit random: Random): Array[Any]

  @transient private lazy val rowDataConstructor = OrderedRowDataConstructor(schema)

  def nextRow(i: Long)(implicit random: Random): RowData = rowDataConstructor.constructInsert(nextRowFields(i))
}

object SyntheticTable {

  /**
   * Exclusive bound of random dates, so they end at 1998-12-31 as TPC-H dates do.
   */
  val randomDateLimit: LocalDate = LocalDate.of(1999, 1, 1)
}
