package com.bytedance.bytehouse.expr4s

/**
 * Defines function name, number of arguments and implements applyToAny method
 *
 * @param name the identifier that calls the function in an expression
 * @param numArgs the fixed number of arguments (0 allowed)
 */
abstract class FunctionExpr(val name: String, val numArgs: Int = 1) extends Serializable {

  type ReturnType

  /**
   * Implement applyToAny method to take the arguments in call order and return evaluated value
   */
  def applyToAny(args: Any*): ReturnType
}
