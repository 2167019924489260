package com.bytedance.bytehouse.commons

import scala.util.matching.Regex

object RegexUtils {
  
  /**
   * Skips a comma if a ")" comes after it before any "(". So "f(a, b)" is not split, though only
   * the innermost parentheses are protected.
   */
  val matchCommaNotWithinParentheses: String = ",\\s*(?![^()]*\\))"
  /**
   * Matches a comma only if an even number of single quotes follows it. So "a,'b,c',d" splits into
   * a, 'b,c' and d.
   */
  val matchCommaNotWithSingleQuote: Regex = "\\s*,\\s*(?=(?:[^']*'[^']*')*[^']*$)".r
  val matchEqualSignNotWithSingleQuote: Regex = "\\s*=\\s*(?=(?:[^']*'[^']*')*[^']*$)".r
  
  // under the context of SQL, the variable can only be: database/table/field name.
  val matchVariableName: Regex = "[a-zA-Z_]\\w*".r
  
  val matchGenericFunction: String = matchFunction("[a-zA-Z_][a-zA-Z0-9_]*")
  /**
   * The arguments must be non-empty, so "f()" does not match.
   */
  def matchFunction(funcNameRegex: String): String = {
    "^\\s*" + funcNameRegex + "\\s*\\(.+\\)\\s*$"
  }
  
  private val NumericLiteralPattern       = """^\s*-?\d*\.?\d+\s*$""".r
  private val VariablePattern             = """^\s*([a-zA-Z_]\w*|`[^`]+`)\s*$""".r
  private val InParenthesesPattern        = """^\s*\(((?:\([^(]+\)|[^()]+)+)\)\s*$""".r
  /**
   * Arguments may hold one level of nested parentheses. Deeper nesting falls through to later
   * cases.
   */
  private val FunctionParametersPattern   = """^\s*[a-zA-Z_]\w*\s*\(\s*((?:\([^(]+\)|[^()]+)+)\s*\)\s*$""".r
  private val BinaryOperandsPattern       = """^\s*(\([^(]+\)|[a-zA-Z_]\w*\s*\(\s*.+\)|\d*\.\d+|\w+|`[^`]+`)\s*[+\-*/%^|&,]\s*(.+)\s*$""".r
  
  /**
   * extract variables from a clip of expression. these variables could be fields or other expressions which might
   * contain fields. this method is to parse every possible variables from this expression, regardless of what the
   * variables actually mean.
   * @param str the expression where variables need to be extracted.
   * @return the set of variables.
   */
  def extractVariables(str: String): Set[String] = {
    str match {
      // An empty string or empty backticks yields no variables.
      case s if s.trim.isEmpty || s.trim == "``" => Set.empty
      
      // is numeric
      case NumericLiteralPattern() => Set.empty
      
      // is plain variable
      case VariablePattern(field)  => Set(field)
      
      // text in parentheses is function call
      case FunctionParametersPattern(funcParameters) => extractVariables(funcParameters)
      // if an expression is surrounded with a pair of parentheses, recursively extract variables
      case InParenthesesPattern(innerExpr)           => extractVariables(innerExpr)
      
      // if current expression is comprised of binary operand return matched strings from each operand
      case BinaryOperandsPattern(firstOperand, restOperands) =>
        // The comma counts as an operator, so "a, b * c" gives {a} ++ extractVariables("b * c").
        extractVariables(firstOperand) ++ extractVariables(restOperands)
      
      // starts with an opening and ends with a closing parenthesis
      case exprWithParentheses if exprWithParentheses.startsWith("(") && exprWithParentheses.endsWith(")") =>
        // Catches nesting too deep for InParenthesesPattern. Only the outer pair is stripped.
        extractVariables(exprWithParentheses.tail.init)
      
      case unknown =>
        throw new IllegalArgumentException(s"Failed to extract variables from (sub-)string: $unknown")
    }
  }
  
  /**
   * generate regex that matches provided identifier, such as variable name. with extra spaces and case-insensitive.
   * @param   id the identifier to match
   * @return  regex
   */
  def relaxedIdentifierPattern(id: String): Regex = {
    ("""^\s*(?i)""" + id.replaceAll("""[_\-\s]+""", """(?:[_\\-]|\\s*)""") + """(?-i)\s*$""").r
  }
}
