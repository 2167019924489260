/*
 * Checks client-side evaluation of ClickHouse expressions (hashes, date functions, Mod64) against
 * the local server's results, and xxHash64 against fixed values because the server lacks that
 * function. Also checks how variable names are pulled out of expression text.
 */
package com.bytedance.bytehouse.clickhouse

import java.sql.Date

import com.bytedance.bytehouse.LocalClickHouse
import com.bytedance.bytehouse.clickhouse.functions.Mod64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ClickHouseExprTest {

  /**
   * Builds the expression for the given variable names, binds the values by name and evaluates it.
   */
  private def eval(expression: String, vars: (String, Any)*): Any =
    ClickHouseExpr.buildFor(expression, vars.map(_._1).toSet).setVariables(vars: _*).eval()

  @Test def functionsGiveTheServersValues(): Unit = {
    LocalClickHouse.assumeServer()
    val date = Date.valueOf("2024-03-05")
    // Each value is compared by its string form with the matching column of the single server row.
    val client = Seq(
      eval("intHash64(a)", "a" -> -5),
      eval("intHash64(`a`)", "a" -> 1234567890123L),
      new Mod64(3).applyToAny(eval("intHash64(a)", "a" -> 42)),
      new Mod64(7).applyToAny(eval("xxHash64(a)", "a" -> 7)),
      new Mod64(7).applyToAny(-5),
      new Mod64(7).applyToAny(-5L),
      eval("toYYYYMM(d)", "d" -> date),
      eval("toYYYYMMDD(assumeNotNull(d))", "d" -> date))
    // The server has no xxHash64, so the xxHash64 case uses the literal the reference test expects
    // for 7. -5 as Int counts as 4294967291 and gives 6; -5L counts as 2^64 − 5 and gives 4.
    assertEquals(LocalClickHouse.query("SELECT intHash64(toInt32(-5)), intHash64(toInt64(1234567890123)), " +
      "intHash64(42) % 3, 13243476881813409038 % 7, toUInt32(toInt32(-5)) % 7, toUInt64(toInt64(-5)) % 7, " +
      "toYYYYMM(toDate('2024-03-05')), toYYYYMMDD(assumeNotNull(toDate('2024-03-05')))"), Seq(client.map(_.toString)))
  }

  @Test def xxHash64GivesTheReferenceValues(): Unit = {
    // XXH64 with seed 0 of the same bytes by the reference C library (libxxhash 0.8.1); the 18.16
    // server has no xxHash64. The last one hashes the 16 bytes of the two argument hashes.
    assertEquals(
      Seq("4952883123889572249", "13243476881813409038", "16247358360607613051", "17955736076139477904",
        "15173436354605861217"),
      Seq(eval("xxHash64(s)", "s" -> "abc"), eval("xxHash64(i)", "i" -> 7), eval("xxHash64(l)", "l" -> -5L),
        eval("xxHash64(d)", "d" -> 2.5), eval("xxHash64(i, s)", "i" -> 7, "s" -> "abc")).map(_.toString))
  }

  /**
   * Variables come out in order of first appearance, back-quotes stripped, with function names
   * such as toYYYYMM and intHash64 skipped.
   */
  @Test def extractVariablesKeepsOrderAndSkipsCallsWithoutArguments(): Unit = {
    assertEquals(Seq("b", "d", "a", "c", "e", "f"),
      ClickHouseExpr.extractVariables("(`b`, toYYYYMM(d), a, intHash64(c), e, f)").toSeq)
    // A call with no arguments and a numeric literal contribute no variables.
    assertEquals(Set.empty, ClickHouseExpr.extractVariables("tuple()"))
    assertEquals(Set("a"), ClickHouseExpr.extractVariables("0.5 * a"))
  }
}
