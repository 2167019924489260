/*
 * Picks a shard index for each Flink row under one of four named strategies: a fixed shard, a
 * random one, a rotating counter, or a hash of key fields or of a ClickHouse expression over them.
 * Strategy names resolve case-insensitively to Identifiable markers through the companion's lookup
 * table.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.selection

import scala.util.{Random, Success, Try}
import com.bytedance.bytehouse.clickhouse.ClickHouseExpr
import com.bytedance.bytehouse.clickhouse.functions.Mod64
import com.bytedance.bytehouse.commons.atomic.Atomic
import com.bytedance.bytehouse.commons.StringOps
import org.apache.flink.table.data.RowData
import org.apache.flink.table.data.RowData.FieldGetter

import scala.util.hashing.MurmurHash3

sealed trait ClickHouseShardingStrategy
  extends ClickHouseSelectionStrategy[Int] {

  override protected val selectionName: String = "sharding"

  val numShards: Int
}

object ClickHouseShardingStrategy extends Serializable {

  sealed abstract class Identifiable(val name: String)

  /**
   * Transient and lazy, so the map is rebuilt on first use after deserialization; keys are
   * upper-case, so "round_robin" finds RoundRobinSharding.
   */
  @transient
  private lazy val strategyNames: Map[String, Identifiable] =
    List(
      NoneSharding,
      RandomSharding,
      RoundRobinSharding,
      HashSharding).map(s => s.name -> s).toMap

  def containsName(name: String): Boolean =
    strategyNames.contains(name.toUpperCase)

  def forName(name: String): Option[Identifiable] =
    strategyNames.get(name.toUpperCase)

  case object NoneSharding extends Identifiable("NONE") with ClickHouseShardingStrategy {

    override val numShards: Int = 1

    override def select(rowData: RowData): Try[Int] = Success(0)
  }

  final case class RandomSharding(override val numShards: Int) extends ClickHouseShardingStrategy {

    override def select(rowData: RowData): Try[Int] = Success(Random.nextInt(numShards))
  }

  object RandomSharding extends Identifiable("RANDOM")

  final case class RoundRobinSharding(override val numShards: Int) extends ClickHouseShardingStrategy {

    /**
     * Each select stores (x + 1) % numShards, so the counter never passes numShards - 1; with 3
     * shards it steps 1, 2, 0, 1.
     */
    private[this] val shardId = Atomic(0)

    override def select(rowData: RowData): Try[Int] =
      Success(shardId.getAndTransform(x => (x + 1) % numShards))
  }

  object RoundRobinSharding extends Identifiable("ROUND_ROBIN")

  sealed trait HashSharding extends ClickHouseShardingStrategy

  object HashSharding extends Identifiable("HASH")

  final case class FieldHashSharding(keyFieldGetters: Array[FieldGetter], override val numShards: Int)
    extends HashSharding {

    override def select(rowData: RowData): Try[Int] = Try {
      // The hash depends on field order, and null fields take part as nulls.
      MurmurHash3.orderedHash(
        keyFieldGetters.map(_.getFieldOrNull(rowData)))
    }.map { hashCode =>
      // floorMod keeps negative hashes in range: -7 with 3 shards gives 2, not -1.
      Math.floorMod(hashCode, numShards)
    }
  }

  final case class ExpressionHashSharding(expression: String,
                                          keyFieldNames: Array[String], keyFieldGetters: Array[FieldGetter],
                                          override val numShards: Int)
    extends HashSharding {

    require(expression.nonBlank, "Missing setting of expression")

    private val numKeyFields: Int = keyFieldNames.length

    // Names and getters are paired by index in select, so the two arrays must have equal length.
    require(numKeyFields == keyFieldGetters.length,
      s"Invalid key field schema: $numKeyFields fields vs. ${keyFieldGetters.length} getters")

    private val expr = ClickHouseExpr.buildFor(expression, keyFieldNames.toSet)

    private val mod64 = new Mod64(numShards)

    /**
     * Each row rebinds every key name to its field value before evaluation, and Mod64 reduces the
     * result to a shard.
     */
    override def select(rowData: RowData): Try[Int] = Try {
      expr.setVariables(for (i <- 0 until numKeyFields)
        yield keyFieldNames(i) -> keyFieldGetters(i).getFieldOrNull(rowData)).eval()
    }.map(hashCode => mod64.applyToAny(hashCode))
  }
}
