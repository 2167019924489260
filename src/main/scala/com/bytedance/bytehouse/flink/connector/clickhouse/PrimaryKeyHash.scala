/*
 * Wraps a row with getters for its key fields, so hash-based collections match rows whose key
 * values are equal.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import org.apache.flink.table.data.RowData

private object PrimaryKeyHash extends Serializable {
  def apply[A <: RowData](rowData: A, primaryKeyGetters: Array[RowData.FieldGetter]): PrimaryKeyHash[A] = new PrimaryKeyHash(rowData, primaryKeyGetters)
}

// Compares and hashes a row by its primary key fields only.
private final case class PrimaryKeyHash[+A <: RowData](rowData: A, primaryKeyGetters: Array[RowData.FieldGetter]) {
  override def equals(obj: Any): Boolean = {
    val thatPrimaryKeyHash = obj.asInstanceOf[PrimaryKeyHash[RowData]]
    // Both sides are read with this instance's getters, and the argument is cast without a type
    // check.
    primaryKeyGetters.zip(primaryKeyGetters).forall { case (thisGetter, thatGetter) =>
      thisGetter.getFieldOrNull(this.rowData) == thatGetter.getFieldOrNull(thatPrimaryKeyHash.rowData)
    }
  }

  override def hashCode(): Int =
    // XOR of field hashes, so keys (1, 2) and (2, 1) both hash to 3, a null field adds 0, and an
    // empty getter array throws.
    primaryKeyGetters.map(_.getFieldOrNull(rowData)).map(_.##).reduce(_ ^ _)
}
