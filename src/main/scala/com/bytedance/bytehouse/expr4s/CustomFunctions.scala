package com.bytedance.bytehouse.expr4s

object CustomFunctions {

  /** Returns a map of all the given custom functions.
    *
    * @param functions custom functions
    * @return mapping of function names to custom functions
    */
  def apply(functions: FunctionExpr*): Map[String, FunctionExpr] = {
    of(functions)
  }

  /** Returns a map of all the given custom functions.
    *
    * @param functions custom functions
    * @return mapping of function names to custom functions
    */
  def of(functions: TraversableOnce[FunctionExpr]): Map[String, FunctionExpr] = {
    // If two functions share a name, toMap keeps the last one. Empty input gives an empty map.
    functions.map(func => func.name -> func).toMap
  }
}
