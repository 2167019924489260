package com.bytedance.bytehouse.clickhouse.functions

import com.bytedance.bytehouse.expr4s.FunctionExpr

/**
  * Returns its argument, failing if it is null
  */
object AssumeNotNull extends FunctionExpr("assumeNotNull") {
  /**
   * Only the first argument is checked and returned; a null one becomes None and throws.
   */
  override def applyToAny(args: Any*): Any =
    Option(args(0)).getOrElse {
      throw new NullPointerException(s"Input of the $name function cannot be null")
    }

  override type ReturnType = Any
}
