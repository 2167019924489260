/*
 * Registers named built-in functions for an expression evaluator. Each case object extends
 * NumericFunctionExpr or FunctionExpr with its name string, and some pass an extra constructor
 * argument of 2. Each one implements applyToAny by casting the arguments it reads and calling
 * scala.math or java.time. A lazily built map keys every object by that name, and get and contains
 * look functions up in it. Because arguments are cast with asInstanceOf, callers must supply the
 * expected runtime type (Double, String, LocalDateTime or Temporal) at each position read, or a
 * ClassCastException is thrown.
 */
package com.bytedance.bytehouse.expr4s

import java.time.{Duration, LocalDate, LocalDateTime, LocalTime}
import java.time.temporal.Temporal

object BuiltinFunctions {

  case object Sin extends NumericFunctionExpr("sin") {
    override def applyToAny(args: Any*): Double = math.sin(args(0).asInstanceOf[Double])
  }

  case object Asin extends NumericFunctionExpr("asin") {
    override def applyToAny(args: Any*): Double = math.asin(args(0).asInstanceOf[Double])
  }

  case object Cos extends NumericFunctionExpr("cos") {
    override def applyToAny(args: Any*): Double = math.cos(args(0).asInstanceOf[Double])
  }

  case object Acos extends NumericFunctionExpr("acos") {
    override def applyToAny(args: Any*): Double = math.acos(args(0).asInstanceOf[Double])
  }

  case object Tan extends NumericFunctionExpr("tan") {
    override def applyToAny(args: Any*): Double = math.tan(args(0).asInstanceOf[Double])
  }

  case object Atan extends NumericFunctionExpr("atan") {
    override def applyToAny(args: Any*): Double = math.atan(args(0).asInstanceOf[Double])
  }

  case object Cot extends NumericFunctionExpr("cot") {
    override def applyToAny(args: Any*): Double = {
      val tan = math.tan(args(0).asInstanceOf[Double])
      // The tangent is compared against 1e-6 rather than exact zero. For example, x = 0.0 gives
      // tan 0.0 and throws, while x = 1e-7 also throws because its tangent is about 1e-7.
      if (math.abs(tan) < 1e-6) throw new ArithmeticException("Division by zero in cotangent")
      1.0 / tan
    }
  }

  case object Sinh extends NumericFunctionExpr("sinh") {
    override def applyToAny(args: Any*): Double = math.sinh(args(0).asInstanceOf[Double])
  }

  case object Cosh extends NumericFunctionExpr("cosh") {
    override def applyToAny(args: Any*): Double = math.cosh(args(0).asInstanceOf[Double])
  }

  case object Tanh extends NumericFunctionExpr("tanh") {
    override def applyToAny(args: Any*): Double = math.tanh(args(0).asInstanceOf[Double])
  }

  case object Coth extends NumericFunctionExpr("coth") {
    override def applyToAny(args: Any*): Double = {
      val x = args(0).asInstanceOf[Double]
      // There is no zero guard here. At x = 0.0, sinh is 0.0 and cosh is 1.0, so Double division
      // returns Infinity instead of throwing.
      math.cosh(x) / math.sinh(x)
    }
  }

  case object Log extends NumericFunctionExpr("log") {
    override def applyToAny(args: Any*): Double = math.log(args(0).asInstanceOf[Double])
  }

  case object Log2 extends NumericFunctionExpr("log2") {
    /**
     * The lazy val computes ln 2 (about 0.693) once and reuses it. For example, log2(8) = 2.079 /
     * 0.693 = 3.0.
     */
    private lazy val logBase = math.log(2.0)
    override def applyToAny(args: Any*): Double = math.log(args(0).asInstanceOf[Double]) / logBase
  }

  case object Log10 extends NumericFunctionExpr("log10") {
    override def applyToAny(args: Any*): Double = math.log10(args(0).asInstanceOf[Double])
  }

  case object Log1p extends NumericFunctionExpr("log1p") {
    override def applyToAny(args: Any*): Double = math.log1p(args(0).asInstanceOf[Double])
  }

  /**
   * The first argument is the base and the second is the value, so logb(2, 8) = ln 8 / ln 2 = 3.0.
   * A base of 1 makes the divisor 0.0.
   */
  case object Logb extends NumericFunctionExpr("logb", 2) {
    override def applyToAny(args: Any*): Double =
      math.log(args(1).asInstanceOf[Double]) / math.log(args(0).asInstanceOf[Double])
  }

  case object Abs extends NumericFunctionExpr("abs") {
    override def applyToAny(args: Any*): Double = math.abs(args(0).asInstanceOf[Double])
  }

  case object Floor extends NumericFunctionExpr("floor") {
    override def applyToAny(args: Any*): Double = math.floor(args(0).asInstanceOf[Double])
  }

  case object Ceil extends NumericFunctionExpr("ceil") {
    override def applyToAny(args: Any*): Double = math.ceil(args(0).asInstanceOf[Double])
  }

  case object Signum extends NumericFunctionExpr("signum") {
    override def applyToAny(args: Any*): Double = {
      val x = args(0).asInstanceOf[Double]
      // NaN fails both comparisons and yields 0.0, and so does -0.0.
      if (x > 0.0) 1.0 else if (x < 0.0) -1.0 else 0.0
    }
  }

  case object Sqrt extends NumericFunctionExpr("sqrt") {
    override def applyToAny(args: Any*): Double = math.sqrt(args(0).asInstanceOf[Double])
  }

  case object Cbrt extends NumericFunctionExpr("cbrt") {
    override def applyToAny(args: Any*): Double = math.cbrt(args(0).asInstanceOf[Double])
  }

  case object Pow extends NumericFunctionExpr("pow", 2) {
    override def applyToAny(args: Any*): Double =
      math.pow(args(0).asInstanceOf[Double], args(1).asInstanceOf[Double])
  }

  case object Exp extends NumericFunctionExpr("exp") {
    override def applyToAny(args: Any*): Double = math.exp(args(0).asInstanceOf[Double])
  }

  case object Expm1 extends NumericFunctionExpr("expm1") {
    override def applyToAny(args: Any*): Double = math.expm1(args(0).asInstanceOf[Double])
  }

  case object ToRadians extends NumericFunctionExpr("toRadians") {
    override def applyToAny(args: Any*): Double = math.toRadians(args(0).asInstanceOf[Double])
  }

  case object ToDegrees extends NumericFunctionExpr("toDegrees") {
    override def applyToAny(args: Any*): Double = math.toDegrees(args(0).asInstanceOf[Double])
  }

  case object Min extends NumericFunctionExpr("min", 2) {
    override def applyToAny(args: Any*): Double =
      math.min(args(0).asInstanceOf[Double], args(1).asInstanceOf[Double])
  }

  case object Max extends NumericFunctionExpr("max", 2) {
    override def applyToAny(args: Any*): Double =
      math.max(args(0).asInstanceOf[Double], args(1).asInstanceOf[Double])
  }

  /**
   * This is the mean of exactly two arguments. For example, avg(3, 6) = 9 / 2.0 = 4.5.
   */
  case object Avg extends NumericFunctionExpr("avg", 2) {
    override def applyToAny(args: Any*): Double =
      (args(0).asInstanceOf[Double] + args(1).asInstanceOf[Double]) / 2.0
  }

  case object StrLen extends NumericFunctionExpr("strlen") {
    /**
     * String.length counts UTF-16 code units, so a character outside the Basic Multilingual Plane
     * counts as 2.
     */
    override def applyToAny(args: Any*): Double = args(0).asInstanceOf[String].length.toDouble
  }

  case object StrCmp extends NumericFunctionExpr("strcmp", 2) {
    override def applyToAny(args: Any*): Double =
      // compareTo orders strings by char values. The result is negative, zero or positive; for
      // example, strcmp("a", "b") gives -1.0.
      args(0).asInstanceOf[String].compareTo(args(1).asInstanceOf[String]).toDouble
  }

  case object ToDate extends FunctionExpr("toDate") {
    /**
     * ReturnType is overridden so the result is a LocalDate instead of a Double. The argument must
     * be a LocalDateTime.
     */
    override type ReturnType = LocalDate
    override def applyToAny(args: Any*): LocalDate = args(0).asInstanceOf[LocalDateTime].toLocalDate
  }

  case object ToTime extends FunctionExpr("toTime") {
    override type ReturnType = LocalTime
    override def applyToAny(args: Any*): LocalTime = args(0).asInstanceOf[LocalDateTime].toLocalTime
  }

  case object DiffDays extends NumericFunctionExpr("diffDays") {
    override def applyToAny(args: Any*): Double =
      // Duration.between(first, second) is positive when the second argument is later. toDays
      // truncates toward zero, so 36 hours gives 1.0 and minus 36 hours gives -1.0. Both arguments
      // must support seconds, such as LocalDateTime; a LocalDate throws.
      Duration.between(args(0).asInstanceOf[Temporal], args(1).asInstanceOf[Temporal]).toDays.toDouble
  }

  case object DiffHours extends NumericFunctionExpr("diffHours") {
    override def applyToAny(args: Any*): Double =
      // Whole hours only, so a 90-minute gap gives 1.0.
      Duration.between(args(0).asInstanceOf[Temporal], args(1).asInstanceOf[Temporal]).toHours.toDouble
  }

  case object DiffMinutes extends NumericFunctionExpr("diffMinutes") {
    override def applyToAny(args: Any*): Double =
      // Whole minutes only, so 150 seconds gives 2.0.
      Duration.between(args(0).asInstanceOf[Temporal], args(1).asInstanceOf[Temporal]).toMinutes.toDouble
  }

  /**
   * The map is built on the first call to get or contains. The group order does not matter because
   * the groups are flattened into one name-to-object map. If two objects shared a name, toMap
   * would keep the later one.
   */
  @transient
  private lazy val builtinFuncNames = {
    Seq(
      Seq(Sin, Asin, Cos, Acos, Tan, Atan, Cot),
      Seq(Sinh, Cosh, Tanh, Coth),
      Seq(Log, Log2, Log10, Log1p, Logb),
      Seq(Abs, Floor, Ceil, Signum),
      Seq(Sqrt, Cbrt, Pow, Exp, Expm1),
      Seq(ToRadians, ToDegrees),
      Seq(Min, Max, Avg),
      Seq(StrLen, StrCmp),
      Seq(ToDate, ToTime, DiffDays, DiffHours, DiffMinutes)
    ).flatten.map(f => f.name -> f).toMap
  }

  /**
   * The lookup is by exact, case-sensitive name. An unknown name returns None.
   */
  def get(name: String): Option[FunctionExpr] = builtinFuncNames.get(name)

  /**
   * Returns the same yes or no answer as get(name).isDefined without returning the function.
   */
  def contains(name: String): Boolean = builtinFuncNames.contains(name)
}
