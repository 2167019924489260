/*
 * Checks Boolean detection, exact Long to BigDecimal conversion and epoch days of pre-1970 dates.
 */
package com.bytedance.bytehouse.commons

import java.sql.Date
import java.time.{LocalDate, ZoneId}

import com.bytedance.bytehouse.commons.Implicits.{AnyOps, DateOps}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ImplicitsTest {

  @Test def checksAndConversionsKeepTheValue(): Unit = {
    assertEquals(Seq(true, true, false, false), Seq(true, false, "true", 1).map(_.isValidBoolean))
    // 2^53 + 1 has no exact Double, so a conversion through Double would lose the last digit.
    assertEquals(BigDecimal("9007199254740993"), 9007199254740993L.asInstanceOfBigDecimal)
    val lastDayOf1969 = LocalDate.of(1969, 12, 31).atStartOfDay(ZoneId.of("America/New_York"))
    // The instant is 68,400,000 ms before the epoch; division toward zero would give day 0, not
    // −1.
    assertEquals(-1, new Date(lastDayOf1969.toInstant.toEpochMilli).toEpochDay)
  }
}
