package com.bytedance.bytehouse.commons

import com.bytedance.bytehouse.commons.Implicits.AnyOps
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ImplicitsTest {

  @Test def checksAndConversionsKeepTheValue(): Unit = {
    assertEquals(Seq(true, true, false, false), Seq(true, false, "true", 1).map(_.isValidBoolean))
    assertEquals(BigDecimal("9007199254740993"), 9007199254740993L.asInstanceOfBigDecimal)
  }
}
