/*
 * Base for adapters that produce Flink DataTypes from some source type, contravariant in that
 * source, sharing one decimal mapping.
 */
package com.bytedance.bytehouse.flink.table.catalog

import com.bytedance.bytehouse.commons.DataTypeAdapter
import org.apache.flink.table.api.DataTypes._
import org.apache.flink.table.types.DataType

trait ToFlinkTableDataTypeAdapter[-T] extends DataTypeAdapter[T, DataType] {

  // Precisions beyond Flink's DECIMAL limit of 38 are represented as strings
  protected final def deriveDecimalType(precision: Int, scale: Int): DataType =
    // Example: precision 18 gives DECIMAL(18, scale), 50 gives STRING and 77 throws.
    if (precision <= 38) DECIMAL(precision, scale)
    else if (precision <= 76) STRING()
    else throw new IllegalArgumentException(
      "Decimal precision out of range [1..76]: " + precision
    )

}
