/*
 * Immutable builder that collects a schema, key column names and an optional partition expression,
 * then produces at most one partition strategy. Each with* method returns a fresh instance through
 * copy and never mutates the receiver. build turns the key names into field getters, so the schema
 * must be supplied beforehand.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.selection

import com.bytedance.bytehouse.flink.connector.clickhouse.selection.ClickHousePartitionStrategy.{ExpressionHashPartitioning, FieldPartitioning}
import com.bytedance.bytehouse.flink.table.TableUtils
import org.apache.flink.table.catalog.{Column, ResolvedSchema}
import org.apache.flink.table.types.DataType
import org.apache.logging.log4j.{LogManager, Logger}

/**
 * Every default is empty or None, so a fresh builder's build returns None.
 */
final class ClickHousePartitionStrategyBuilder(
  fieldNames: Array[String] = Array.empty,
  fieldTypes: Array[DataType] = Array.empty,
  partitionByKeyFieldNames: Array[String] = Array.empty,
  partitionByExpression: Option[String] = None
) extends ClickHouseSelectionStrategyBuilder[ClickHousePartitionStrategy](fieldNames, fieldTypes, "Partition")
{

  import scala.collection.JavaConverters._

  /**
   * Transient and lazy, so the logger is never serialized and is recreated on first use after
   * deserialization.
   */
  @transient private lazy val log: Logger = LogManager.getLogger(getClass)

  /**
   * Hand-written because this is not a case class; unchanged arguments are passed on as the same
   * array references.
   */
  def copy(
    fieldNames: Array[String] = fieldNames,
    fieldTypes: Array[DataType] = fieldTypes,
    partitionByKeyFieldNames: Array[String] = partitionByKeyFieldNames,
    partitionByExpression: Option[String] = partitionByExpression
  ): ClickHousePartitionStrategyBuilder =
    new ClickHousePartitionStrategyBuilder(
      fieldNames, fieldTypes, partitionByKeyFieldNames, partitionByExpression
    )

  // NB: always check expression-based partitioning first
  override def build(): Option[ClickHousePartitionStrategy] = partitionByExpression match {
    // The expression wins even when key names are also set; with no key names, the getters are
    // empty and the expression gets no variables.
    case Some(expression) =>
      log.info(s"Provided expression for pre-flush partitioning: $expression")
      val keyFieldGetters = partitionByKeyFieldNames.map(fieldGetterOf)
      Some(ExpressionHashPartitioning(expression, partitionByKeyFieldNames, keyFieldGetters))
    // Neither an expression nor key names means no partitioning at all.
    case None if partitionByKeyFieldNames.isEmpty =>
      None
    // Reached only with no expression and at least one key name, so rows are grouped by raw key
    // values.
    case _ =>
      log.info(s"Provided column name(s) for pre-flush partitioning: ${partitionByKeyFieldNames.mkString("[", ", ", "]")}")
      Some(FieldPartitioning(partitionByKeyFieldNames.map(fieldGetterOf)))
  }

  /**
   * Pass schema information to the builder.
   * Must be called before actually building the strategy implementation.
   *
   * @param fieldNames array of field names
   * @param fieldTypes array of corresponding field types
   * @return re-configured builder
   */
  def withSchema(fieldNames: Array[String], fieldTypes: Array[DataType]): ClickHousePartitionStrategyBuilder =
    copy(fieldNames = fieldNames, fieldTypes = fieldTypes)

  def withSchema(schema: ResolvedSchema): ClickHousePartitionStrategyBuilder =
    // Converts the Java lists to arrays, keeping names and types aligned in column order.
    withSchema(schema.getColumnNames.asScala.toArray, schema.getColumnDataTypes.asScala.toArray)

  def withSchema(columns: java.util.List[Column]): ClickHousePartitionStrategyBuilder =
    withSchema(ResolvedSchema.of(columns))

  /**
   * Column names to build partition key.
   *
   * PARTITION BY (clickhouse...)
   */
  def withPartitionByKey(keyFieldNames: Array[String]): ClickHousePartitionStrategyBuilder = {
    copy(partitionByKeyFieldNames = keyFieldNames)
  }

  def withPartitionByKey(keyFieldNames: java.util.List[String]): ClickHousePartitionStrategyBuilder = {
    copy(partitionByKeyFieldNames = keyFieldNames.asScala.toArray)
  }

  def withPartitionByKey(key: Option[String]): ClickHousePartitionStrategyBuilder =
    // None becomes an empty array, which clears any key names set earlier.
    withPartitionByKey(key.map(TableUtils.tokenizeColumnNames).getOrElse(Array.empty[String]))

  /**
   * Custom partitioning expression, must depend only on key fields.
   *
   * PARTITION BY (expr(keys...))
   */
  def withPartitionByExpression(expr: Option[String]): ClickHousePartitionStrategyBuilder = {
    // Passing None removes the expression, so build falls back to key names or to no strategy.
    copy(partitionByExpression = expr)
  }

  def withPartitionByExpression(expr: String): ClickHousePartitionStrategyBuilder = {
    // Option turns null into None, so a null string clears the expression.
    withPartitionByExpression(Option(expr))
  }
}
