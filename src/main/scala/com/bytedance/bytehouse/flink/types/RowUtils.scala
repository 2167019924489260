package com.bytedance.bytehouse.flink.types

import org.apache.flink.types.Row

object RowUtils {

  /** A function that reads one column from a row
   */
  trait FieldGetter {
    /** Gets the field in the given row, may be null
     */
    def getFieldOrNull(row : Row) : AnyRef
  }

  def fieldGetterOf(
    targetFieldName : String,
    fromFieldNames  : Array[String]
  ) : FieldGetter = {
    // The index is fixed here, so every row passed to the getter must use the column order of
    // fromFieldNames.
    val i = fromFieldNames indexOf targetFieldName
    if (i < 0)
      throw new IllegalArgumentException(
        s"Field '$targetFieldName' is not found in table schema ${fromFieldNames.mkString("{", ", ", "}")}"
      )
    // Returns null when the column holds null.
    row => row getField i
  }
}
