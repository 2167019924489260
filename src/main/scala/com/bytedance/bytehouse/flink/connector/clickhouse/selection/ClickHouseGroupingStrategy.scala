/*
 * Assigns each Flink row to an integer group, wrapped in Try. FieldHashGrouping hashes the key
 * field values in order. ExpressionHashGrouping binds the key fields as named variables of a
 * ClickHouse expression and evaluates it. Both strategies then reduce the result by numGroups.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.selection

import com.bytedance.bytehouse.clickhouse.ClickHouseExpr
import com.bytedance.bytehouse.clickhouse.functions.Mod64
import com.bytedance.bytehouse.commons.StringOps
import org.apache.flink.table.data.RowData

import scala.util.Try
import scala.util.hashing.MurmurHash3.orderedHash

sealed trait ClickHouseGroupingStrategy extends ClickHouseSelectionStrategy[Integer] {

  override protected val selectionName: String = "group"

  val numGroups: Int
}

object ClickHouseGroupingStrategy extends Serializable {

  def builder(): ClickHouseGroupingStrategyBuilder = new ClickHouseGroupingStrategyBuilder

  final case class FieldHashGrouping(keyFieldGetters: Array[RowData.FieldGetter], numGroups: Int)
  extends ClickHouseGroupingStrategy {

    // Without a positive number of groups the hash is used as is.
    private val mod: Int => Int =
      // floorMod keeps the group non-negative: a hash of -7 with 3 groups gives 2, where % would
      // give -1.
      if (numGroups > 0) Math.floorMod(_, numGroups)
      else identity

    override def select(row: RowData): Try[Integer] =
      // Null fields are hashed as null, and getter order changes the result; any exception becomes
      // a Failure.
      Try(orderedHash(keyFieldGetters.map(_.getFieldOrNull(row))))
        .map(mod)
        .map(Int.box)
  }

  final case class ExpressionHashGrouping(expression: String,
                                          keyFieldNames: Array[String],
                                          keyFieldGetters: Array[RowData.FieldGetter],
                                          numGroups: Int)
  extends ClickHouseGroupingStrategy {

    require(expression.nonBlank, "Missing setting of expression")

    private val numKeyFields: Int = keyFieldNames.length
    // select pairs names and getters by index, so their counts must match.
    require(
      numKeyFields == keyFieldGetters.length,
      s"Invalid key field schema: $numKeyFields fields vs. ${keyFieldGetters.length} getters"
    )

    private val expr = ClickHouseExpr.buildFor(expression, keyFieldNames.toSet)

    // Without a positive number of groups the result is taken modulo Int.MaxValue.
    private val mod = {
      val mod64 = new Mod64(if (numGroups > 0) numGroups else Int.MaxValue)
      (value: Any) => mod64.applyToAny(value)
    }

    override def select(row: RowData): Try[Integer] = {
      Try {
        // Each call binds the row's values on the shared expr before eval, so setVariables must
        // come first.
        expr.setVariables((0 until numKeyFields).map(i => keyFieldNames(i) -> keyFieldGetters(i).getFieldOrNull(row)))
          .eval()
      }.map(mod)
        .map(Int.box)
    }
  }
}
