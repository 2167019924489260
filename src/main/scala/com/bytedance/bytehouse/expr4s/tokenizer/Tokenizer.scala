package com.bytedance.bytehouse.expr4s.tokenizer

import com.bytedance.bytehouse.expr4s.{BuiltinFunctions, BuiltinOperators, FunctionExpr, OperatorExpr}
import com.bytedance.bytehouse.expr4s.tokenizer.Tokens._

/**
 * Splits an expression into [[Token]]s from left to right, one per call of nextToken.
 *
 * @param expression math expression
 * @param variableNames allowed variable names in the expression
 * @param customFunctions custom functions, looked up before the built-in ones
 * @param customOperators custom operators, looked up before the built-in ones
 * @param isImplicitMultiplication whether to insert `*` between two operands placed side by side
 */
final class Tokenizer(
    expression: String,
    variableNames: Set[String],
    customFunctions: Map[String, FunctionExpr],
    customOperators: Map[String, OperatorExpr],
    isImplicitMultiplication: Boolean
) {

  private var pos: Int = 0

  private var lastToken: Option[Token] = None

  def hasNext: Boolean = {
    while (pos < expression.length && expression(pos).isWhitespace) pos += 1
    pos < expression.length
  }

  def nextToken(): Token = {
    if (!hasNext) throw new NoSuchElementException(s"No more tokens in expression: $expression")
    val c = expression(pos)
    val token =
      if (c.isDigit || c == '.') implicitMultiplication.getOrElse(readNumber())
      else if (c.isLetter || c == '_') implicitMultiplication.getOrElse(readName())
      else if (c == '(') implicitMultiplication.getOrElse(advance(OpenParentheses))
      else if (c == ')') advance(CloseParentheses)
      else if (c == ',') advance(Separator)
      else if (OperatorExpr.isValidOperatorChar(c)) readOperator()
      else throw new IllegalArgumentException(s"Invalid character '$c' at position $pos in expression: $expression")
    lastToken = Some(token)
    token
  }

  /**
   * An operand or a group right after a number, a variable or `)` is multiplied by it: the `*` is
   * given first and the operand is read on the next call.
   */
  private def implicitMultiplication: Option[Token] =
    lastToken.filter(_ => isImplicitMultiplication).collect {
      case Number(_) | Variable(_) | CloseParentheses => Operator(BuiltinOperators.Multiplication)
    }

  private def advance(token: Token): Token = {
    pos += 1
    token
  }

  private def readWhile(p: Char => Boolean): String = {
    val text = expression.substring(pos).takeWhile(p)
    pos += text.length
    text
  }

  private def readNumber(): Token = Number(readWhile(c => c.isDigit || c == '.'))

  private def readName(): Token = {
    val name = readWhile(c => c.isLetterOrDigit || c == '_')
    customFunctions.get(name).orElse(BuiltinFunctions.get(name)) match {
      case Some(func)                      => Function(func)
      case None if variableNames(name)     => Variable(name)
      case None                            =>
        throw new IllegalArgumentException(s"Unknown function or variable '$name' in expression: $expression")
    }
  }

  /**
   * Takes the longest known operator at the start of a run of operator chars, so `2*-3` gives `*`
   * and then a unary `-`. An operator is unary at the start, after another operator, `(` or `,`.
   */
  private def readOperator(): Token = {
    val numOperands = lastToken match {
      case None | Some(Operator(_) | OpenParentheses | Separator) => 1
      case _                                                       => 2
    }
    val run = expression.substring(pos).takeWhile(OperatorExpr.isValidOperatorChar)
    val found = (run.length to 1 by -1).iterator.map(run.take).flatMap { symbol =>
      customOperators.get(symbol).orElse(BuiltinOperators.get(symbol, numOperands)).map(symbol -> _)
    }.nextOption()
    pos += found.fold(run.length)(_._1.length)
    Operator(found.map(_._2))
  }
}
