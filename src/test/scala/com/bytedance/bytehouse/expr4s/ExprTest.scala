/*
 * Drives the expr4s evaluator through its builder: names are declared with withVariables, the
 * built expression gets values through setVariables, and eval returns a Double. Undeclared names
 * or unbalanced parentheses fail at build with IllegalArgumentException. An unset variable, or
 * adjacent operands with implicit multiplication off, fail only at eval with
 * IllegalStateException.
 */
package com.bytedance.bytehouse.expr4s

import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class ExprTest {

  private def eval(expression: String, vars: (String, Any)*): Any =
    // The same pairs supply the declared names and then their values, so every variable is both
    // declared and set.
    Expr.builder(expression).withVariables(vars.map(_._1): _*).build().setVariables(vars: _*).eval()

  @Test def evaluatesOperatorsVariablesAndFunctions(): Unit = {
    assertEquals(7.0, eval("1 + 2 * 3"))
    assertEquals(9.0, eval("(1 + 2) * 3"))
    // Subtraction is left-associative: (10 - 4) - 5 = 1, where right association would give 11.
    assertEquals(1.0, eval("10 - 4 - 5"))
    // Power is right-associative: 2 ^ (3 ^ 2) = 2 ^ 9 = 512, where left association would give 64.
    assertEquals(512.0, eval("2 ^ 3 ^ 2"))
    assertEquals(-6.0, eval("2 * -3"))
    // Adjacent groups multiply: (3 + 1)(3 - 1) = 4 * 2 = 8.
    assertEquals(8.0, eval("(a + b)(a - b)", "a" -> 3, "b" -> 1))
    // With x = 1: max(1, 2) = 2, logb(2, 8) = 3 and 2x = 2, so 2 + 3 - 2 = 3.
    assertEquals(3.0, eval("max(x, 2) + logb(2, 8) - 2x", "x" -> 1.0))
    assertEquals(3.0, Expr.builder("x + 1").withVariables("x").build().setVariables(Iterator("x" -> 2)).eval())
  }

  @Test def rejectsWhatItCannotEvaluate(): Unit = {
    assertThrows(classOf[IllegalArgumentException], () => Expr.builder("y + 1").build())
    assertThrows(classOf[IllegalArgumentException], () => Expr.builder("(1 + 2").build())
    assertThrows(classOf[IllegalStateException], () => Expr.builder("x + 1").withVariables("x").build().eval())
    assertThrows(classOf[IllegalStateException], () => Expr.builder("2 3").disableImplicitMultiplication().build().eval())
  }
}
