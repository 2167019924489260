/*
 * Builds an optional pre-sink grouping strategy from a schema, key column names, an optional
 * grouping expression and a group count. The builder is immutable: each with* method returns a new
 * instance through copy, so settings can be chained in any order before build. build prefers
 * expression hashing when an expression is given, falls back to field hashing over the key
 * columns, and yields None when neither is set.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.selection

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.connector.clickhouse.selection
import com.bytedance.bytehouse.flink.table.TableUtils
import org.apache.flink.table.catalog.Column
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.types.DataType
import org.apache.logging.log4j.LogManager

import java.util.{List => JavaList}
import scala.collection.JavaConverters._

/**
 * The defaults (zero groups, empty schema and keys, no expression) make build return None.
 */
final class ClickHouseGroupingStrategyBuilder(
  numGroups: Int                        = 0,
  fieldNames: Array[String]             = Array.empty[String],
  fieldTypes: Array[DataType]           = Array.empty[DataType],
  groupByKeyFieldNames: Array[String]   = Array.empty[String],
  groupByExpression: Option[String]     = None)
    extends ClickHouseSelectionStrategyBuilder[ClickHouseGroupingStrategy](fieldNames, fieldTypes, "Grouping") {
  /**
   * Transient and lazy, so the logger is not serialized with the builder and is created again on
   * first use afterwards.
   */
  @transient
  private lazy val log = LogManager.getLogger(getClass)

  /**
   * Every argument defaults to the current value, so a caller overrides only the fields it names.
   */
  def copy(
    numGroups: Int                        = numGroups,
    fieldNames: Array[String]             = fieldNames,
    fieldTypes: Array[DataType]           = fieldTypes,
    groupByKeyFieldNames: Array[String]   = groupByKeyFieldNames,
    groupByExpression: Option[String]     = groupByExpression
  ): ClickHouseGroupingStrategyBuilder =
    new ClickHouseGroupingStrategyBuilder(
      numGroups,
      fieldNames,
      fieldTypes,
      groupByKeyFieldNames,
      groupByExpression
    )

  override def build(): Option[ClickHouseGroupingStrategy] = {
    // Case order matters: an expression wins even when no key names are set, and the strategy then
    // gets empty key arrays.
    val strategyOpt: Option[ClickHouseGroupingStrategy] = groupByExpression match {
      case Some(expression) =>
        log.info(s"Provided expression for pre-sink grouping: $expression")
        val keyFieldGetters = groupByKeyFieldNames map fieldGetterOf
        Option(selection.ClickHouseGroupingStrategy.ExpressionHashGrouping(
          expression,
          groupByKeyFieldNames,
          keyFieldGetters,
          numGroups
        ))

      // With no expression and no key columns, grouping is disabled.
      case None if groupByKeyFieldNames.isEmpty => None

      case None =>
        log.info(s"Provided column name(s) for pre-sink grouping: ${groupByKeyFieldNames mkString("[", ", ", "]")}")
        Option(selection.ClickHouseGroupingStrategy.FieldHashGrouping(
          groupByKeyFieldNames map fieldGetterOf,
          numGroups
        ))
    }

    // tap logs the group count only for Some and passes the option through unchanged.
    strategyOpt.tap(opt => opt.foreach(s => log.info(s"Number of groups for pre-sink grouping: ${s.numGroups}")))
  }

  def withNumberOfGroups(n: Int): ClickHouseGroupingStrategyBuilder = copy(numGroups = n)

  def withSchema(fieldNames: Array[String], fieldTypes: Array[DataType]): ClickHouseGroupingStrategyBuilder =
    copy(fieldNames = fieldNames, fieldTypes = fieldTypes)

  def withSchema(schema: ResolvedSchema): ClickHouseGroupingStrategyBuilder =
    // Names and types are read in the same column order, so the two arrays stay index-aligned.
    withSchema(schema.getColumnNames.asScala.toArray, schema.getColumnDataTypes.asScala.toArray)

  def withSchema(columns: JavaList[Column]): ClickHouseGroupingStrategyBuilder =
    withSchema(ResolvedSchema.of(columns))

  def withGroupByKey(keyFieldNames: Array[String]): ClickHouseGroupingStrategyBuilder =
    copy(groupByKeyFieldNames = keyFieldNames)

  def withGroupByKey(keyFieldNames: JavaList[String]): ClickHouseGroupingStrategyBuilder =
    withGroupByKey(keyFieldNames.asScala.toArray)

  def withGroupByKey(key: Option[String]): ClickHouseGroupingStrategyBuilder =
    // None clears the keys to an empty array, which disables grouping unless an expression is also
    // set.
    this.withGroupByKey(key.map(TableUtils.tokenizeColumnNames).getOrElse(Array.empty[String]))

  def withGroupByExpression(expr: Option[String]): ClickHouseGroupingStrategyBuilder =
    copy(groupByExpression = expr)

  def withGroupByExpression(expr: String): ClickHouseGroupingStrategyBuilder =
    // Option turns a null expression into None.
    withGroupByExpression(Option(expr))
}
