/*
 * Defines the sealed set of token kinds a tokenizer emits, plus factories that parse numeric text
 * and reject an unresolved operator.
 */
package com.bytedance.bytehouse.expr4s.tokenizer

import com.bytedance.bytehouse.expr4s.{FunctionExpr, OperatorExpr}

sealed trait Token extends Product with Serializable

object Tokens {
  final case class Number(value: Double) extends Token
  final case class Operator(op: OperatorExpr) extends Token
  final case class Function(func: FunctionExpr) extends Token
  case object OpenParentheses extends Token
  case object CloseParentheses extends Token
  final case class Variable(name: String) extends Token
  case object Separator extends Token

  object Number {
    def apply(expression: String): Number = new Number(expression.toDouble)
    def apply(c: Char): Number = apply(c.toString)
  }

  object Operator {

    /**
     * None throws IllegalArgumentException instead of yielding a token.
     */
    def apply(opOpt: Option[OperatorExpr]): Operator = opOpt match {
      case Some(op) => new Operator(op)
      case None     => throw new IllegalArgumentException("Operator is unknown for token")
    }
  }

}
