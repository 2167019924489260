package com.bytedance.bytehouse.expr4s

import com.bytedance.bytehouse.expr4s.OperatorExpr._

/**
 * Defines operator symbol, number of operands and implements apply method
 */
abstract class OperatorExpr(val symbol: String,
                            val numOperands: Int,
                            val isLeftAssociated: Boolean,
                            val precedence: Precedence) {
  // Validate number of operands for unary and binary operator
  require(Set(1,2)(numOperands), "Number of operands for an operator must be either 1 or 2")

  /**
   * Implement apply method to take variable arguments and return evaluated value
   */
  def apply(args: Any*): Any

  /**
   * Keying on symbol and operand count keeps unary and binary forms of one symbol apart, e.g.
   * ("-", 1) versus ("-", 2).
   */
  final def signature = (this.symbol, this.numOperands)

}

object OperatorExpr {
  /**
   * A higher lvl binds tighter (Multiplication 1000 over Addition 500), and operators sharing a
   * lvl rank equally. Being sealed, all levels are the objects in this file.
   */
  abstract sealed class Precedence(val lvl: Int) extends Product with Serializable
  object Precedences {
    final case object Addition extends Precedence(500)
    // In mathematics, addition has the same precedence level as subtraction
    final case object Subtraction extends Precedence(Addition.lvl)
    // In mathematics, multiplication has higher level of precedence than addition and subtraction
    final case object Multiplication extends Precedence(1000)
    // In mathematics, division has the same precedence level as multiplication
    final case object Division extends Precedence(Multiplication.lvl)
    // By convention, precedence of unary minus is higher than binary multiplication and lower than power operator
    final case object UnaryMinus extends Precedence(5000)
    /**
     * At 5000, unary plus binds tighter than Multiplication (1000) but looser than Power (10000).
     */
    final case object UnaryPlus extends Precedence(UnaryMinus.lvl)
    // In mathematics, modulo operator (if exists) has the same precedence level as multiplication
    final case object Modulo extends Precedence(Division.lvl)
    // In mathematics, power/exponent operator has higher precedence than multiplication
    final case object Power extends Precedence(10000)
  }

  /**
   * Fence for valid operator characters
   */
  private val validOperatorChars = Set(
    '+', '-', '*', '/', '%', '^', '!', '#', '§', '$', '&', ';', ':', '~', '<', '>', '|', '=', '÷', '√', '∛', '⌈', '⌊'
  )

  /**
   * Method to check a characters validity to form an operator symbol
   */
  def isValidOperatorChar(c: Char) = validOperatorChars(c)
}
