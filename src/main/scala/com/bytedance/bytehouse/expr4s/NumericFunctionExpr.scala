package com.bytedance.bytehouse.expr4s

/** Function specialized to return numbers (`Double`) */
abstract class NumericFunctionExpr(
    override val name: String,
    override val numArgs: Int = 1
) extends FunctionExpr(name, numArgs) {
  /**
   * Fixes the result type to Double. Arity still comes from numArgs, which defaults to 1.
   */
  override type ReturnType = Double
}
