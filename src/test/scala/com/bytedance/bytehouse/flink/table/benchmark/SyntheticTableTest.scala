/*
 * Draws twenty rows from each of three TPC-H synthetic tables and checks each row's arity and
 * validity against that table's own schema. It also checks that the primary key names only schema
 * columns, and that field 4 of order 0, read as an epoch day, lies before the generator's date
 * limit.
 */
package com.bytedance.bytehouse.flink.table.benchmark

import com.bytedance.bytehouse.flink.table.benchmark.tpch.{TpchCustomer, TpchLineItem, TpchOrders}
import com.bytedance.bytehouse.flink.table.data.RowDataValidator
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._
import scala.util.Random

class SyntheticTableTest {

  @Test
  def tpchTablesGenerateRowsThatFitTheirSchema(): Unit = {
    // Fixed seed, so the checked rows repeat on every run.
    implicit val random: Random = new Random(7)
    Seq(TpchCustomer, TpchOrders, TpchLineItem).foreach { table =>
      val names = table.schema.getColumnNames.asScala.toArray
      val validator = new RowDataValidator(names, table.schema.getColumnDataTypes.asScala.toArray, true, true)
      (0L until 20L).map(table.nextRow).foreach { row =>
        assertEquals(names.length, row.getArity, table.name)
        assertTrue(validator.isValid(row), table.name)
      }
      assertTrue(table.primaryKey.forall(names.contains), table.name)
    }
    val orderDate = TpchOrders.nextRow(0).getInt(4)
    assertTrue(orderDate < SyntheticTable.randomDateLimit.toEpochDay)
  }
}
