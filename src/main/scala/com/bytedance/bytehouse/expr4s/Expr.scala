/*
 * Evaluates a list of tokens that are already in postfix order, using a stack of values and a map
 * of variable values. Expr never changes after it is built. Each setter returns a new instance
 * with the same tokens and function names and an updated variable map, and it refuses any name
 * that matches a custom or built-in function. The typed setters turn numbers into Double,
 * date-times into LocalDateTime in the default time zone, and other values into String. eval reads
 * the tokens once: numbers and variable values are pushed, while operators and functions pop their
 * inputs and push their result.
 */
package com.bytedance.bytehouse.expr4s

import com.bytedance.bytehouse.expr4s.tokenizer.Token
import com.bytedance.bytehouse.expr4s.tokenizer.Tokens._

import java.sql.Timestamp
import java.time.{Instant, LocalDateTime, ZonedDateTime}
import java.util.TimeZone
import scala.collection.mutable
import scala.util.Try

/**
 * customFunctionNames is used only to reject variable names that clash with a function; it plays
 * no part in evaluation.
 */
final class Expr(
  private val tokens: Seq[Token],
  private val customFunctionNames: Set[String] = Expr.defaultCustomFunctionNames,
  private val variables: Map[String, Any] = Map.empty) {

  def setVar[T](name: String, value: T): Expr = {
    // The name is checked before the map is copied, so a clashing name throws
    // IllegalArgumentException and nothing is stored. A name that is already set is replaced.
    new Expr(tokens, customFunctionNames, variables + (checkVariableName(name) -> value))
  }

  def setVariables(kvs: (String, Any)*): Expr = {
    // The type ascription sends the call to the TraversableOnce overload instead of back into this
    // varargs method.
    setVariables(kvs: TraversableOnce[(String, Any)])
  }

  def setVariables(kvs: TraversableOnce[(String, Any)]): Expr = {
    // Every name is checked before any is added, so one bad name rejects the whole batch. The
    // pairs are copied first, so a one-pass iterator is not used up by the check.
    val pairs = List.from(kvs)
    require(pairs.forall { case (name, _) => isValidVariableName(name) })
    // If a name appears twice, the later pair wins, because ++ on a Map replaces earlier keys.
    new Expr(tokens, customFunctionNames, variables ++ pairs)
  }

  def setNumericVar(name: String, value: String): Expr = {
    // A string that is not a number throws NumberFormatException here, before any name check; for
    // example "1.5" becomes 1.5.
    setVar(name, value.toDouble)
  }

  def setNumericVar(name: String, value: java.math.BigDecimal): Expr = {
    // Any precision beyond what a Double can hold is lost when the value is stored.
    setVar(name, value.doubleValue())
  }

  def setNumericVar(name: String, value: BigDecimal): Expr = {
    setVar(name, value.toDouble)
  }

  def setNumericVar(name: String, value: java.lang.Double): Expr = {
    setVar(name, value.toDouble)
  }

  def setNumericVar(name: String, value: Double): Expr = {
    setVar(name, value)
  }

  def setNumericVar(name: String, value: java.lang.Float): Expr = {
    setVar(name, value.toDouble)
  }

  def setNumericVar(name: String, value: Float): Expr = {
    setVar(name, value.toDouble)
  }

  def setNumericVar(name: String, value: java.math.BigInteger): Expr = {
    setVar(name, value.doubleValue())
  }

  def setNumericVar(name: String, value: BigInt): Expr = {
    setVar(name, value.toDouble)
  }

  def setNumericVar(name: String, value: java.lang.Long): Expr = {
    setVar(name, value.toDouble)
  }

  def setNumericVar(name: String, value: Long): Expr = {
    setVar(name, value.toDouble)
  }

  def setNumericVar(name: String, value: Integer): Expr = {
    setVar(name, value.toDouble)
  }

  def setNumericVar(name: String, value: Int): Expr = {
    setVar(name, value.toDouble)
  }

  def setNumericVar(name: String, value: java.lang.Short): Expr = {
    setVar(name, value.toDouble)
  }

  def setNumericVar(name: String, value: Short): Expr = {
    setVar(name, value.toDouble)
  }

  def setNumericVar(name: String, value: java.lang.Byte): Expr = {
    setVar(name, value.toDouble)
  }

  def setNumericVar(name: String, value: Byte): Expr = {
    setVar(name, value.toDouble)
  }

  def setStringVar(name: String, value: String): Expr = {
    setVar(name, value)
  }

  def setStringVar(name: String, value: Any): Expr = {
    // The value is stored by its toString, so 42 is stored as "42".
    setVar(name, value.toString)
  }

  // Tries each supported date-time format in turn, falling back to epoch milliseconds
  def setDateTimeVar(name: String, value: String): Expr = {
    // The parsers are tried in order and the first success wins. An ISO local form matches first,
    // a space-separated form gets through only at Timestamp.valueOf, and plain digits fall through
    // to epoch milliseconds.
    Try {
      setDateTimeVar(name, LocalDateTime.parse(value))
    }.recover {
      case _: Throwable => setDateTimeVar(name, ZonedDateTime.parse(value))
    }.recover {
      case _: Throwable => setDateTimeVar(name, Instant.parse(value))
    }.recover {
      case _: Throwable => setDateTimeVar(name, Timestamp.valueOf(value))
    }.recover {
      case _: Throwable => setDateTimeVar(name, value.toLong)
    }.getOrElse {
      throw new IllegalArgumentException(s"Failed to parse DateTime value: $value")
    }
  }

  def setDateTimeVar(name: String, value: LocalDateTime): Expr = {
    setVar(name, value)
  }

  def setDateTimeVar(name: String, value: ZonedDateTime): Expr = {
    // The zone is dropped without any conversion, so the wall-clock time is kept exactly as
    // written.
    setVar(name, value.toLocalDateTime)
  }

  def setDateTimeVar(name: String, value: Instant): Expr = {
    // The instant is shifted by the JVM default zone, so the same instant can give different
    // values on machines with different settings.
    setVar(name, LocalDateTime.ofInstant(value, TimeZone.getDefault.toZoneId))
  }

  def setDateTimeVar(name: String, value: Timestamp): Expr = {
    setDateTimeVar(name, value.toLocalDateTime)
  }

  def setDateTimeVar(name: String, value: Long): Expr = {
    setDateTimeVar(name, Instant.ofEpochMilli(value))
  }

  def clearVariables(): Expr = {
    // Only the variables are dropped; the tokens and the function-name check stay the same.
    new Expr(tokens, customFunctionNames, Map.empty)
  }

  def variableNames: Set[String] = {
    variables.keys.toSet
  }

  def evalAsNumeric(): Double = {
    evalAs[Double]()
  }

  def evalAs[T](): T = {
    eval().asInstanceOf[T]
  }

  def eval(): Any = {
    // A new stack is made on each call, so the same Expr can be evaluated many times without one
    // run affecting the next.
    implicit val output: mutable.ArrayStack[Any] = new mutable.ArrayStack[Any]
    tokens.foreach {
      case Number(value)   => processNumber(value)
      case Variable(name)  => processVariable(name)
      case Operator(op)    => processOperator(op)
      case Function(func)  => processFunction(func)
      case token => throw new IllegalStateException(s"Illegal token for evaluation: $token")
    }

    // More than one value left over means some pushed values were never used by an operator or
    // function.
    if (output.size > 1) {
      throw new IllegalStateException("Failed to evaluate expression: Might be caused by an invalid number of arguments for a function")
    }

    output.pop()
  }

  private def checkVariableName(name: String): String = {
    if (!isValidVariableName(name)) {
      throw new IllegalArgumentException(s"Invalid variable name '$name' since there exists a function with the same name")
    }
    name
  }

  private def isValidVariableName(name: String): Boolean = {
    // Calling the Set as a function tests whether it contains the name.
    !customFunctionNames(name) && !BuiltinFunctions.contains(name)
  }

  private def processNumber(value: Double)(implicit output: mutable.ArrayStack[Any]): Unit = {
    output.push(value)
  }

  private def processVariable(name: String)(implicit output: mutable.ArrayStack[Any]): Unit = {
    variables.get(name) match {
      case Some(value) =>
        output.push(value)
      case None =>
        throw new IllegalStateException(s"Missing value set for variable '$name'")
    }
  }

  private def processOperator(op: OperatorExpr)(implicit output: mutable.ArrayStack[Any]): Unit = {
    // The count is checked before anything is popped, so a failure leaves the stack as it was.
    if (output.size < op.numOperands) {
      throw new IllegalStateException(s"Invalid number of operands available for '${op.symbol}' operator")
    }

    op.numOperands match {
      case 2 =>
        // The right operand is on top, so it is popped first. For the tokens 5 2 -, arg2 is 2 and
        // arg1 is 5, so the operator receives (5, 2).
        val arg2 = output.pop()
        val arg1 = output.pop()
        output.push(op(arg1, arg2))
      case 1 =>
        output.push(op(output.pop()))
      case n =>
        throw new IllegalStateException(s"Illegal number of operands for operator '${op.symbol}': $n")
    }
  }

  private def processFunction(func: FunctionExpr)(implicit output: mutable.ArrayStack[Any]): Unit = {
    if (output.size < func.numArgs) {
      throw new IllegalStateException(
        s"Invalid number of arguments available for '${func.name}' function: [Actual] ${output.size}, [Expected] ${func.numArgs}"
      )
    }

    // The arguments come off the stack last first, so reverse puts them back in written order. For
    // a stack 1, 2, 3 and two arguments, it pops 3 and then 2 and passes (2, 3). With zero
    // arguments, nothing is popped.
    val args = (1 to func.numArgs).map(_ => output.pop()).reverse
    output.push(func.applyToAny(args: _*))
  }
}

object Expr {

  /**
   * These names match the builder's default custom functions, so an Expr built with the defaults
   * rejects variables that share their names.
   */
  private val defaultCustomFunctionNames: Set[String] = ExprBuilder.defaultCustomFunctions.keySet

  def builder(
    expression: String,
    variableNames: Set[String] = ExprBuilder.defaultVariableNames,
    customFunctions: Map[String, FunctionExpr] = ExprBuilder.defaultCustomFunctions,
    customOperators: Map[String, OperatorExpr] = ExprBuilder.defaultCustomOperators,
    isImplicitMultiplication: Boolean = ExprBuilder.defaultIsImplicitMultiplication
  ): ExprBuilder = {
    // Every argument is passed straight through, and the defaults come from ExprBuilder.
    new ExprBuilder(expression, variableNames, customFunctions, customOperators, isImplicitMultiplication)
  }
}
