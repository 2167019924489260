package com.bytedance.bytehouse.expr4s

import com.bytedance.bytehouse.commons.Builder0
import com.bytedance.bytehouse.commons.StringOps
import com.bytedance.bytehouse.expr4s.ExprBuilder._
import com.bytedance.bytehouse.expr4s.parser.ShuntingYard

/**
 * An [[ExprBuilder]] is used to create an [[Expr]], using the provided expression and variable names.
 *
 * <p>
 *
 * See the below example:
 *
 * {{{
 * val e: Expr = new ExprBuilder("3sin(x) + 4cos(y)")
 *   .withVariables("x", "y")
 *   .enableImplicitMultiplication()
 *   .build()
 * }}}
 *
 * @param expression the math expression to build
 * @param variableNames set of acceptable variable names in the expression (defaults to an empty set)
 * @param customFunctions a map of custom functions usable in the expression (defaults to an empty map)
 * @param customOperators a map of custom operations usable in the expression (defaults to an empty map)
 * @param isImplicitMultiplication whether or not to treat two expressions placed side by
 *                                 side as a multiplication operation, eg `(1+1)(1+1)` is equivalent to
 *                                 `(1+1)*(1+1)` (defaults to `true`)
 * @see [[Expr]]
 */
final class ExprBuilder(
    private val expression: String,
    private val variableNames: Set[String] = defaultVariableNames,
    private val customFunctions: Map[String, FunctionExpr] = defaultCustomFunctions,
    private val customOperators: Map[String, OperatorExpr] = defaultCustomOperators,
    private val isImplicitMultiplication: Boolean = defaultIsImplicitMultiplication
) extends Builder0[Expr] {
  // Checked on every construction, including each copy made by the with* and enable/disable
  // methods, so a blank expression never yields a builder.
  require(expression.nonBlank, "Expression cannot be blank")

  /**
   * Every configuration method returns a new builder through this copy and leaves the receiver
   * unchanged, so one base builder can be shared and branched.
   */
  private def copy(
      expression: String = expression,
      variableNames: Set[String] = variableNames,
      customFunctions: Map[String, FunctionExpr] = customFunctions,
      customOperators: Map[String, OperatorExpr] = customOperators,
      isImplicitMultiplication: Boolean = isImplicitMultiplication
  ): ExprBuilder =
    new ExprBuilder(expression, variableNames, customFunctions, customOperators, isImplicitMultiplication)

  /**
   * Builds the [[Expr]] instance
   *
   * @return an [[Expr]] instance that can be used to evaluate the math expression
   */
  override def build(): Expr = {
    // Name clashes are checked here rather than in withVariables, so the order of withVariables
    // and withCustomFunctions calls does not matter. A variable named like a built-in or custom
    // function is rejected only when build is called.
    variableNames.foreach { name =>
      if (BuiltinFunctions.contains(name) || customFunctions.contains(name))
        throw new IllegalArgumentException(s"Invalid variable name '$name' which has been used by a function")
    }
    // The custom function names go along with the postfix tokens into the Expr.
    new Expr(
      ShuntingYard.parse(
        expression,
        variableNames,
        customFunctions,
        customOperators,
        isImplicitMultiplication
      ),
      customFunctions.keySet
    )
  }

  /**
   * Adds variables to the enabled variable names
   *
   * @param nameList the variable names to add
   * @return an [[ExprBuilder]] with the provided variables
   */
  def withVariables(nameList: String*): ExprBuilder =
    // Duplicate names collapse into the set, so adding "x" twice has no effect.
    copy(variableNames = variableNames ++ nameList.toSet)

  /**
   * Adds custom functions to the enabled functions
   *
   * @param funcList the functions to add
   * @return an [[ExprBuilder]] with the provided functions
   */
  def withCustomFunctions(
      funcList: FunctionExpr*
  ): ExprBuilder =
    // A function whose name is already present replaces the earlier one. Within one call, the last
    // function with a given name wins.
    copy(customFunctions = customFunctions ++ funcList.map(func => func.name -> func).toMap)

  /**
   * Adds custom operators to the enabled operators
   *
   * Every char of an operator symbol must be a valid operator char
   *
   * @param opList the operators to add
   * @return an [[ExprBuilder]] with the provided operators
   */
  def withCustomOperators(
      opList: OperatorExpr*
  ): ExprBuilder = {
    // All symbols are validated before anything is copied, so one bad symbol rejects the whole
    // call and no operator from it is added.
    opList.foreach { op =>
      if (!op.symbol.forall(OperatorExpr.isValidOperatorChar))
        throw new IllegalArgumentException(s"Invalid operator symbol: ${op.symbol}")
    }
    // A symbol that is already registered is replaced by the new operator.
    copy(customOperators = customOperators ++ opList.map(op => op.symbol -> op))
  }

  /** Enables implicit multiplication (eg `(1+1)(1+1)` is equivalent to `(1+1)*(1+1)`) */
  def enableImplicitMultiplication(): ExprBuilder =
    copy(isImplicitMultiplication = true)

  /** Disables implicit multiplication */
  def disableImplicitMultiplication(): ExprBuilder =
    copy(isImplicitMultiplication = false)

}

object ExprBuilder {

  private[expr4s] val defaultVariableNames: Set[String] = Set.empty
  private[expr4s] val defaultCustomFunctions: Map[String, FunctionExpr] = Map.empty
  private[expr4s] val defaultCustomOperators: Map[String, OperatorExpr] = Map.empty
  /**
   * Implicit multiplication is on unless disableImplicitMultiplication is called.
   */
  private[expr4s] val defaultIsImplicitMultiplication: Boolean = true

}
