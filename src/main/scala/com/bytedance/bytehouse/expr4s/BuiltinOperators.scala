/*
 * Evaluates the built-in arithmetic operators for an expression engine. Each one is a singleton
 * OperatorExpr with a symbol, an operand count and a precedence. Its apply method turns the
 * operands into Double and returns a Double. The get method finds an operator from a symbol and an
 * operand count, so "-" can be either binary or unary.
 */
package com.bytedance.bytehouse.expr4s

import java.math.BigInteger

import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.expr4s.OperatorExpr.Precedences
import com.google.common.primitives.{UnsignedInteger, UnsignedLong}

object BuiltinOperators {

  // Arithmetic operators

  case object Addition extends OperatorExpr("+", 2, true, Precedences.Addition) {

    override def apply(args: Any*): Any = {
      args(0).asInstanceOfDouble + args(1).asInstanceOfDouble
    }
  }

  case object Subtraction extends OperatorExpr("-", 2, true, Precedences.Subtraction) {

    override def apply(args: Any*): Any = {
      args(0).asInstanceOfDouble - args(1).asInstanceOfDouble
    }
  }

  case object Multiplication extends OperatorExpr("*", 2, true, Precedences.Multiplication) {

    override def apply(args: Any*): Any = {
      args(0).asInstanceOfDouble * args(1).asInstanceOfDouble
    }
  }

  case object Division extends OperatorExpr("/", 2, true, Precedences.Division) {

    override def apply(args: Any*): Any = {
      val arg1 = args(1).asInstanceOfDouble
      // Double division by zero would give Infinity or NaN without an error, so a zero divisor
      // throws instead.
      if (arg1 == 0) throw new ArithmeticException("Division by zero")

      args(0).asInstanceOfDouble / arg1
    }
  }

  case object UnaryMinus extends OperatorExpr("-", 1, false, Precedences.UnaryMinus) {

    override def apply(args: Any*): Any = {
      - args(0).asInstanceOfDouble
    }
  }

  case object UnaryPlus extends OperatorExpr("+", 1, false, Precedences.UnaryPlus) {

    override def apply(args: Any*): Any = {
      args(0).asInstanceOfDouble
    }
  }

  case object Power extends OperatorExpr("^", 2, false, Precedences.Power) {

    override def apply(args: Any*): Any = {
      // For example, 2 ^ 3 gives 8.0.
      math.pow(
        args(0).asInstanceOfDouble,
        args(1).asInstanceOfDouble
      )
    }
  }

  case object Modulo extends OperatorExpr("%", 2, true, Precedences.Modulo) {

    override def apply(args: Any*): Any = {
      val arg1 = args(1).asInstanceOfDouble
      // The zero check is done on the Double, before any truncation to Long below.
      if (arg1 == 0) throw new ArithmeticException("Division by zero")

      // Unsigned and big-integer dividends use their own mod with the divisor truncated to Long,
      // so a divisor of 2.9 acts as 2. Other dividends use Double %, so 7 % 2.9 gives about 1.2.
      args(0) match {
        case u64: UnsignedLong      => u64.mod(UnsignedLong.valueOf(arg1.toLong)).doubleValue
        case u32: UnsignedInteger   => u32.mod(UnsignedInteger.valueOf(arg1.toLong)).doubleValue
        case s64: BigInt            => s64.mod(BigInt(arg1.toLong)).toDouble
        case s32: BigInteger        => s32.mod(BigInteger.valueOf(arg1.toLong)).doubleValue
        case other                  => other.asInstanceOfDouble % arg1
      }
    }
  }

  /**
   * Being transient and lazy, the map is left out of serialization and built again on first
   * access.
   */
  @transient
  private lazy val builtinOpSignatures: Map[(String, Int), Product with Serializable with OperatorExpr] = {
    Seq(
      Addition,
      Subtraction,
      Multiplication,
      Division,
      UnaryMinus,
      UnaryPlus,
      Power,
      Modulo,
    ).map(op => op.signature -> op).toMap
  }

  /**
   * Returns None when no operator has that symbol and operand count.
   */
  def get(symbol: String, numOperands: Int): Option[OperatorExpr] = {
    builtinOpSignatures.get((symbol, numOperands))
  }
}
