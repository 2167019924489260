/*
 * Evaluates tuple only when called with no arguments and returns the empty argument sequence. Any
 * argument raises an error that states the declared count.
 */
package com.bytedance.bytehouse.clickhouse.functions

import com.bytedance.bytehouse.expr4s.FunctionExpr

object Tuple extends FunctionExpr("tuple", 0) {
  override def applyToAny(args: Any*): Any =
    if (args.isEmpty) args
    else
      throw new RuntimeException(
        s"Function '$name' takes $numArgs arguments: ${args.mkString("[", ", ", "]")}"
      )

  override type ReturnType = Any
}
