package com.bytedance.bytehouse.expr4s.parser

import scala.collection.mutable.ListBuffer

import com.bytedance.bytehouse.commons.SimpleStack
import com.bytedance.bytehouse.expr4s.tokenizer.Token
import com.bytedance.bytehouse.expr4s.tokenizer.Tokens._
import com.bytedance.bytehouse.expr4s.tokenizer.Tokenizer
import com.bytedance.bytehouse.expr4s.ExprBuilder._
import com.bytedance.bytehouse.expr4s.{OperatorExpr, FunctionExpr}

/**
 * An implementation of the Shunting Yard algorithm to parse mathematical expressions.
 */
object ShuntingYard {

  /**
   * Translates a stream of [[Token]]s from infix notation to Reverse Polish notation (postfix)
   *
   * @param expression math expression
   * @param variableNames allowed variable names in the expression
   * @param customFunctions custom functions that can be used in the expression
   * @param customOperators custom operators that can be used in the expression
   * @param isImplicitMultiplication whether to enable implicit multiplication
   * @return a sequence of [[Token]]s in Reverse Polish notation
   */
  def parse(
      expression: String,
      variableNames: Set[String] = defaultVariableNames,
      customFunctions: Map[String, FunctionExpr] = defaultCustomFunctions,
      customOperators: Map[String, OperatorExpr] = defaultCustomOperators,
      isImplicitMultiplication: Boolean = defaultIsImplicitMultiplication
  ): Seq[Token] =
    convertToRPN(
      new Tokenizer(
        expression,
        variableNames,
        customFunctions,
        customOperators,
        isImplicitMultiplication
      )
    )

  private def convertToRPN(
      tokenizer: Tokenizer
  ): Seq[Token] = {
    // Implicit so the process* helpers share this operator stack and output without passing them
    // explicitly.
    implicit val stack: SimpleStack[Token] = SimpleStack.empty
    implicit val output: ListBuffer[Token] = ListBuffer.empty

    while (tokenizer.hasNext) {
      tokenizer.nextToken() match {
        // Operands go straight to output. Functions, operators and open parentheses wait on the
        // stack until something pops them.
        case t @ Number(_)    => processNumber(t)
        case t @ Variable(_)  => processVariable(t)
        case t @ Function(_)  => processFunction(t)
        case Separator        => processSeparator()
        case t @ Operator(_)  => processOperator(t)
        case OpenParentheses  => processOpenParentheses()
        case CloseParentheses => processCloseParentheses()
      }
    }

    // Drain stack to output
    while (stack.nonEmpty) {
      // An open parenthesis still on the stack here was never closed.
      stack
        .pop()
        .foreach(token =>
          if (token == CloseParentheses || token == OpenParentheses)
            throw new IllegalArgumentException("Mismatched parentheses detected")
          else output += token
        )
    }

    output.toList
  }

  private def processNumber(token: Number)(implicit output: ListBuffer[Token]): Unit =
    output += token

  private def processVariable(token: Variable)(implicit output: ListBuffer[Token]): Unit =
    output += token

  private def processFunction(token: Function)(implicit stack: SimpleStack[Token]): Unit =
    stack.push(token)

  private def processSeparator()(implicit output: ListBuffer[Token], stack: SimpleStack[Token]): Unit = {
    // Emits the finished argument so far, stopping at the call's open parenthesis, which stays on
    // the stack.
    while (stack.peek.exists(_ != OpenParentheses)) {
      stack
        .pop()
        .foreach(token => output += token)
    }
    // Reaching the bottom of the stack means the comma is not inside any parentheses, as in `1,
    // 2`.
    if (stack.isEmpty || stack.peek.exists(_ != OpenParentheses))
      throw new IllegalArgumentException("Misplaced function separator ',' or mismatched parentheses")
  }

  private def processOperator(
      token: Operator
  )(implicit output: ListBuffer[Token], stack: SimpleStack[Token]): Unit = {
    val op1 = token.op
    val p1 = op1.precedence.lvl

    def attempt(): Unit =
      stack.peek match {
        // In `a * -b`, the unary minus must not pop `*` before its own operand has arrived.
        case Some(Operator(op2)) if (op1.numOperands == 1 && op2.numOperands == 2) =>
          () // a unary operator does not pop a binary one
        case Some(Operator(op2)) => // while applicable operator
          val p2 = op2.precedence.lvl
          // `&&` binds tighter than `||`. Left-associative operators pop equal precedence, so `a -
          // b - c` becomes `a b - c -`. Others pop only strictly higher precedence.
          if (op1.isLeftAssociated && p1 <= p2 || p1 < p2) {
            stack.pop().foreach(token => output += token)
            attempt() // continue to attempt
          }
        // A function, a parenthesis or an empty stack stops popping.
        case _ => () // end
      }

    attempt()
    stack.push(token)
  }

  private def processOpenParentheses()(implicit stack: SimpleStack[Token]): Unit =
    stack.push(OpenParentheses)

  private def processCloseParentheses()(implicit output: ListBuffer[Token], stack: SimpleStack[Token]): Unit = {
    while (stack.peek.exists(_ != OpenParentheses)) {
      stack
        .pop()
        .foreach(token => output += token)
    }
    stack.pop() // Pop the open parentheses

    // A function directly before the group is emitted after its arguments, so `sin(x)` becomes `x
    // sin`.
    if (stack.peek.exists(_.isInstanceOf[Function])) {
      stack
        .pop()
        .foreach(token => output += token)
    }
  }

}
