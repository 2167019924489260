/*
 * Computes a per-row partition value in one of two ways: FieldPartitioning returns the key field
 * values themselves, while ExpressionHashPartitioning evaluates an expression with those values
 * bound as variables. Both variants wrap the work in Try, so a failing row yields a Failure
 * instead of an exception.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.selection

import com.bytedance.bytehouse.clickhouse.ClickHouseExpr
import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.expr4s.Expr
import org.apache.flink.table.data.RowData

import scala.util.Try

/**
 * Sealed, so the two case classes below are its only implementations and matches over it are
 * exhaustive.
 */
sealed trait ClickHousePartitionStrategy extends ClickHouseSelectionStrategy[Any] {

  override protected val selectionName: String = "partition"
}

object ClickHousePartitionStrategy extends Serializable {
  def builder(): ClickHousePartitionStrategyBuilder = new ClickHousePartitionStrategyBuilder()

  final case class FieldPartitioning(keyFieldGetters: Array[RowData.FieldGetter]) extends ClickHousePartitionStrategy
  {
    /**
     * Yields the raw key values as a Seq, which compares by value, so rows with equal keys share a
     * partition; a getter failure becomes a Failure instead of throwing.
     */
    override def select(row: RowData): Try[Any] = Try(keyFieldGetters.map(_.getFieldOrNull(row)).toSeq)
  }

  final case class ExpressionHashPartitioning(
    expression: String,
    keyFieldNames: Array[String],
    keyFieldGetters: Array[RowData.FieldGetter]
  ) extends ClickHousePartitionStrategy
  {
    // Checked at construction, so a blank expression fails with IllegalArgumentException before
    // any row is processed.
    require(expression.nonBlank, "Missing setting of expression")
    private val numKeyFields: Int = keyFieldNames.length

    // Names and getters are paired by index in select, so a length mismatch is rejected here.
    require(
      numKeyFields == keyFieldGetters.length,
      s"Invalid key field schema: $numKeyFields" +
        s" fields vs. ${keyFieldGetters.length} getters"
    )

    /**
     * Built once per instance, with the key names as its variable set, rather than per row.
     */
    private val expr: Expr = ClickHouseExpr.buildFor(expression, keyFieldNames.toSet)

    /**
     * Binds name i to getter i's value, with null kept as null, then evaluates; for names [a, b]
     * the bindings are a -> value of a, b -> value of b.
     */
    override def select(row: RowData): Try[Any] = Try {
      expr
        .setVariables((0 until numKeyFields)
          .map(i => keyFieldNames(i) -> keyFieldGetters(i).getFieldOrNull(row)))
        .eval()
    }
  }
}
