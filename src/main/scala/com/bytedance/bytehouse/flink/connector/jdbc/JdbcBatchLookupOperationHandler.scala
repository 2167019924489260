package com.bytedance.bytehouse.flink.connector.jdbc

import java.util

import com.bytedance.bytehouse.flink.table.data.RowDataUtils
import com.bytedance.bytehouse.flink.table.util.{BatchLookupSqlConstructor, ResultSetRowDataConstructor}
import org.apache.flink.table.data.{GenericRowData, RowData}

import scala.collection.JavaConverters._

/** Looks up the rows of a batch of keys with one query per shard that holds some of the keys.
  *
  * @param sqlConstructor
  *   builds the query of a batch of keys
  * @param shardHandlers
  *   runs queries on the shard of its index
  * @param shardOf
  *   the index of the shard that holds a key
  * @param rowDataConstructor
  *   reads a result row
  * @param keyIndices
  *   positions of the key fields in a result row, in the order of the key row's fields
  */
final class JdbcBatchLookupOperationHandler(
  val sqlConstructor: BatchLookupSqlConstructor,
  shardHandlers: Seq[JdbcRowDataQueryExecutionHandler],
  shardOf: RowData => Int,
  rowDataConstructor: ResultSetRowDataConstructor,
  keyIndices: Array[Int]) {

  /**
   * The rows found, keyed by the field hash code of their key. Every key row has an entry, an
   * empty one where nothing was found; rows of keys never asked for are dropped.
   */
  def lookup(batchId: Long, keyRows: Traversable[GenericRowData]): Map[Long, util.Collection[RowData]] = {
    val rows = keyRows.groupBy(shardOf).toSeq.flatMap { case (shardId, keys) =>
      shardHandlers(shardId).executeQuery(sqlConstructor.construct(keys), rowDataConstructor).asScala
    }
    val rowsByKey = rows.groupBy(JdbcBatchLookupOperationHandler.keyHashOf(_, keyIndices))
    keyRows.map { keyRow =>
      val keyHash = RowDataUtils.getFieldsHashCode(keyRow)
      keyHash -> (rowsByKey.getOrElse(keyHash, Nil).asJava: util.Collection[RowData])
    }.toMap
  }
}

object JdbcBatchLookupOperationHandler {

  /** The field hash code of the key fields of a result row, as of a key row with those fields. */
  def keyHashOf(row: RowData, keyIndices: Array[Int]): Long = {
    val genericRow = row.asInstanceOf[GenericRowData]
    RowDataUtils.getFieldsHashCode(GenericRowData.of(keyIndices.map(genericRow.getField): _*))
  }
}
