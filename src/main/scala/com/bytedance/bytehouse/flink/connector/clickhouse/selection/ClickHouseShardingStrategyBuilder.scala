/*
 * Builds a ClickHouse sharding strategy from a strategy name, a shard count, the table schema and
 * optional hash-sharding inputs. Each with* call returns a fresh builder through copy and leaves
 * the original unchanged, so configurations can be chained and shared. build looks the name up,
 * then creates none, random, round-robin or hash sharding. Hash sharding prefers an explicit
 * expression, then explicit key columns. Only as a last resort does it parse the Distributed
 * table's DDL, which is supplied as a function so it is produced only in that case.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.selection

import com.bytedance.bytehouse.ce.CeDistributedTableDdlInfo
import com.bytedance.bytehouse.flink.table.TableUtils.tokenizeColumnNames
import org.apache.flink.table.types.DataType
import org.apache.logging.log4j.LogManager

import scala.util.{Failure, Success, Try}

final class ClickHouseShardingStrategyBuilder(
  private val strategyName: String,
  private val numShards: Int = 0,
  private val fieldNames: Array[String] = Array.empty,
  private val fieldTypes: Array[DataType] = Array.empty,
  private val shardingKeyFieldNames: Array[String] = Array.empty,
  private val shardingExpression: Option[String] = None,
  private val tableDdl: Option[() => String] = None)
    extends ClickHouseSelectionStrategyBuilder[ClickHouseShardingStrategy](
      fieldNames,
      fieldTypes,
      strategyCategory = "Sharding") {
  /**
   * Transient and lazy, so the logger is left out of Java serialization and recreated on its first
   * use afterwards.
   */
  @transient
  private lazy val log = LogManager.getLogger(getClass)

  /**
   * Every with* method goes through here, so a new constructor field must also be added to this
   * parameter list, or copies will drop it.
   */
  def copy(
    strategyName: String = this.strategyName,
    numShards: Int = this.numShards,
    fieldNames: Array[String] = this.fieldNames,
    fieldTypes: Array[DataType] = this.fieldTypes,
    shardingKeyFieldNames: Array[String] = this.shardingKeyFieldNames,
    shardingExpression: Option[String] = this.shardingExpression,
    tableDdl: Option[() => String] = this.tableDdl
  ) = new ClickHouseShardingStrategyBuilder(
    strategyName,
    numShards,
    fieldNames,
    fieldTypes,
    shardingKeyFieldNames,
    shardingExpression,
    tableDdl)

  /**
   * An unknown name throws instead of returning None; the Option wrapper only turns a null result
   * into None. For example, RoundRobinSharding with numShards 4 yields a new
   * RoundRobinSharding(4).
   */
  override def build(): Option[ClickHouseShardingStrategy] = Option {
    ClickHouseShardingStrategy.forName(strategyName) match {
      case None                                         =>
        throw new IllegalArgumentException(s"Unknown sharding strategy: $strategyName")
      case Some(strategy) =>
        log.info(s"Sharding strategy: ${strategy.name}")
        strategy match {
          // NoneSharding is returned as the shared instance, while the other cases construct a new
          // strategy carrying numShards.
          case ClickHouseShardingStrategy.NoneSharding       =>
            ClickHouseShardingStrategy.NoneSharding
          case ClickHouseShardingStrategy.RandomSharding     =>
            new ClickHouseShardingStrategy.RandomSharding(numShards)
          case ClickHouseShardingStrategy.RoundRobinSharding =>
            new ClickHouseShardingStrategy.RoundRobinSharding(numShards)
          case ClickHouseShardingStrategy.HashSharding       =>
            constructHashSharding()
        }
    }
  }

  private def constructHashSharding(): ClickHouseShardingStrategy.HashSharding = {
    shardingExpression match {
      // An explicit expression wins even when key columns are also set; the key names go along
      // with their getters, and an empty key array is not rejected here.
      case Some(expression) =>
        log.info(s"Provided expression for hash sharding: $expression")
        val keyFieldGetters = shardingKeyFieldNames.map(this.fieldGetterOf)
        new ClickHouseShardingStrategy.ExpressionHashSharding(
          expression,
          shardingKeyFieldNames,
          keyFieldGetters,
          numShards)

      case None                 =>
        // Key columns without an expression take this path, and their getters are built from the
        // names in the given order.
        if (shardingKeyFieldNames.nonEmpty) {
          log.info(
            s"Provided column name(s) for hash sharding: ${shardingKeyFieldNames.mkString("[", ", ", "]")}")
          new ClickHouseShardingStrategy.FieldHashSharding(
            shardingKeyFieldNames.map(fieldGetterOf),
            numShards)
        } else {
          log.info(
            "Neither expression nor key is provided for hash sharding, " +
              "trying to retrieve sharding expression from ClickHouse...")
          // A missing DDL and a parse failure both arrive as Failure and are rethrown wrapped, so
          // build fails rather than falling back to another strategy.
          retrieveExpressionHashSharding() match {
            case Success(exprHashSharding) =>
              log.info(
                s"Retrieved sharding expression from ClickHouse\n\tExpression: ${exprHashSharding.expression}\n\tColumn names: ${exprHashSharding.keyFieldNames.mkString(", ")}")
              exprHashSharding

            case Failure(ex)               =>
              throw new RuntimeException("Failed to retrieve sharding expression from ClickHouse", ex)
          }
        }
    }
  }

  /**
   * Reads the sharding key of the Distributed table's engine from its DDL; the columns the key
   * names become the key fields.
   */
  private def retrieveExpressionHashSharding(): Try[ClickHouseShardingStrategy.ExpressionHashSharding] = Try {
    // The DDL function is called only here, so whatever work it does runs only on this path.
    val ddl = tableDdl.getOrElse(throw new IllegalStateException("Missing the DDL of the table to shard"))
    val ddlInfo = CeDistributedTableDdlInfo(ddl())
    new ClickHouseShardingStrategy.ExpressionHashSharding(
      ddlInfo.exprSharding,
      ddlInfo.colNamesSharding,
      ddlInfo.colNamesSharding.map(fieldGetterOf),
      numShards)
  }

  def withNumberOfShards(n: Int): ClickHouseShardingStrategyBuilder = {
    copy(numShards = n)
  }

  def withSchema(
    fieldNames: Array[String],
    fieldTypes: Array[DataType]
  ): ClickHouseShardingStrategyBuilder = {
    // Key getters are created only inside build, so this call may come before or after
    // withShardingKey.
    copy(fieldNames = fieldNames, fieldTypes = fieldTypes)
  }

  def withShardingKey(keyFieldNames: Array[String]): ClickHouseShardingStrategyBuilder = {
    copy(shardingKeyFieldNames = keyFieldNames)
  }

  def withShardingKey(key: Option[String]): ClickHouseShardingStrategyBuilder = {
    // No key yields an empty array, which makes constructHashSharding use the expression or the
    // DDL instead.
    withShardingKey(key.map(tokenizeColumnNames).getOrElse(Array.empty[String]))
  }

  def withShardingExpression(expr: Option[String]): ClickHouseShardingStrategyBuilder = {
    copy(shardingExpression = expr)
  }

  /**
   * The DDL of the Distributed table, read only for hash sharding with neither key nor expression.
   */
  def withTableDdl(ddl: () => String): ClickHouseShardingStrategyBuilder = {
    // Wrapping the function in Some enables the DDL fallback; the function itself is not invoked
    // until build needs it.
    copy(tableDdl = Some(ddl))
  }
}
